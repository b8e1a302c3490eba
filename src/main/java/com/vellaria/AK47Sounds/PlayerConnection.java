/*
 * Service connection for the screen: on connect it stores the service taken from the binder in the
 * activity's shared fields, and on disconnect it clears them.
 */
package com.vellaria.AK47Sounds;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the screen's reference to the bound audio service
 */
public class PlayerConnection implements ServiceConnection {

	private final Audio154720 activity;

	public PlayerConnection(Audio154720 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = ((AudioBinder) binder).getService();
		activity.serviceBound = true;
		// The seek bar is refreshed only after audioService is set, since the refresh reads from
		// the service.
		activity.updateSeekBar();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
	}
}
