package com.vellaria.AK47Sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the cache service
 */
public class Audio154720$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio154720 activity;

    /**
     * Handle notifications from the cache service
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
