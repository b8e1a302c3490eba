/*
 * Broadcast receiver that the activity registers in onStart for the ringtone service's set and
 * error actions and unregisters in onStop; onReceive compares the action but changes no state.
 */
package com.vellaria.AK47Sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications that ringtone has been set or could not be set
 */
public class Audio154720$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio154720 activity;

    public Audio154720$SetRingtoneReceiver(Audio154720 audio154720) {
        super();
        activity = audio154720;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.vellaria.AK47Sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.vellaria.AK47Sounds.SetRingtoneService.ERROR".equals(action);
        }
    }
}
