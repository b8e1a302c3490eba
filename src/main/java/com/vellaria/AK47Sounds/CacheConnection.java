/*
 * Stores the service from the AudioCacheBinder in the activity's cacheService field on connect,
 * and sets it back to null on disconnect.
 */
package com.vellaria.AK47Sounds;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the screen's reference to the bound audio cache service
 */
public class CacheConnection implements ServiceConnection {

	private final Audio154720 activity;

	public CacheConnection(Audio154720 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// A binder of any other class throws ClassCastException here.
		activity.cacheService = ((AudioCacheBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.cacheService = null;
	}
}
