/*
 * Turns playback broadcasts from the audio service into screen updates on the owning activity.
 * State changes switch the play and pause buttons, reset the seek bar and start or stop the
 * progress ticker. Position broadcasts move the seek bar and the elapsed time, and text and error
 * broadcasts set the track title. Every branch runs only while the activity's playlist is the one
 * the service holds. The activity creates and registers it in onStart and unregisters it in
 * onStop.
 */
package com.vellaria.AK47Sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives state broadcasts from the audio service
 */
public class Audio154720$AudioServiceReceiver extends BroadcastReceiver {

    final Audio154720 activity;

    public Audio154720$AudioServiceReceiver(Audio154720 audio154720) {
        super();
        activity = audio154720;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String text;
        String action = intent.getAction();

        // Broadcasts are ignored unless the service holds this activity's playlist, so playback of
        // another playlist never moves these controls.
        if (activity.isPlayingPlaylist()) {
            if ("com.vellaria.AK47Sounds.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.vellaria.AK47Sounds.extra.STATE");
                int type = intent.getIntExtra("com.vellaria.AK47Sounds.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on an unknown name and on a null name, so the sender must
                // always put a PlayerState name in the STATE extra.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        // The ticker is only left running in the Paused state; both Playing and
                        // Preparing stop it.
                        activity.stopProgressTicker();
                        break;
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressTicker();
                        // onStop clears seekBar, so it can be null when a broadcast arrives.
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startProgressTicker();
                        break;
                    case Stopped:
						// Unlike Preparing, Stopped looks the seek bar up again when the field was
						// cleared, so the reset to zero still reaches the view.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity
									.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
                        activity.stopProgressTicker();
						// The title is blanked only when it is set and is not already the no-track
						// text, so that placeholder survives a stop.
						if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
							activity.setTrackTitle("");
						}
						break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, including unknown states, so the list
                // can show the new player state.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.vellaria.AK47Sounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The value is in milliseconds and serves both as seek bar progress
                    // (updateSeekBar sets the bar's max to the duration) and as the formatted
                    // elapsed time.
                    int elapsedMillis = intent.getIntExtra("com.vellaria.AK47Sounds.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(elapsedMillis);
                    activity.setCurrentTime(TimeFormat.format(elapsedMillis));
                }
            } else if ("com.vellaria.AK47Sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.vellaria.AK47Sounds.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track placeholder; real text arriving while
                // the service is stopped blanks the title instead, unless the placeholder is
                // already shown.
                if ((text == null) || (text.length() == 0)) {

                    text = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped)
                        && (activity.statusText != null)
                        && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                    text = "";
                }
                activity.setTrackTitle(text);
            } else if ("com.vellaria.AK47Sounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.vellaria.AK47Sounds.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
