/*
 * Reacts to the playlist manager service's broadcasts for the owning activity. A loaded or
 * expanded playlist replaces the activity's playlist, takes the stored repeat and shuffle modes,
 * is handed to the audio service and redraws the list. A failed load starts an expansion instead,
 * and an expansion error only hides the progress indicator. Both success paths read the playlist
 * from the manager's static holder, so it has to be filled before the broadcast is sent.
 */
package com.vellaria.AK47Sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasts from the playlist manager
 */
public class Audio154720$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio154720 activity;

    public Audio154720$PlaylistManagerReceiver(Audio154720 audio154720) {
        super();
        activity = audio154720;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // replaced stays true only when a service exists and holds either no playlist or one
            // with the same identity as the activity's; it is worked out before the activity's
            // playlist is swapped, because the comparison needs the old one.
            boolean replaced = true;
            if ((activity.audioService == null)
                    || ((activity.audioService.getPlaylist() != null)
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                replaced = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            // A null result from the manager leaves the playlist, list and service untouched.
            Playlist loadedPlaylist = Audio154720_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                // The modes come from preferences, so the user's current choice overrides whatever
                // the stored playlist carried.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.updateServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                // Only this path saves; the saved copy then carries the modes just applied.
                activity.savePlaylist();
                if (replaced) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
                activity.updateSeekBar();
                // updateSeekBar does not start the ticker, so a paused track of this playlist gets
                // it restarted here.
                if ((activity.audioService != null) && activity.isPlayingPlaylist() && (activity.audioService.getState() == PlayerState.Paused)) {
                    activity.startProgressTicker();
                }
            }
        } else if ("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no stored playlist to load, one is built from resources and expanded.
            activity.expandPlaylist();
        } else if ("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean replaced = true;
            if ((activity.audioService == null)
                    || ((activity.audioService.getPlaylist() != null)
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                replaced = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            // No save is requested here, because expandPlaylist already asks the manager to save
            // after expanding.
            Playlist expandedPlaylist = Audio154720_PlaylistManager.getPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.updateServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                if (replaced) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
            }
            // The indicator started by expandPlaylist is hidden even when no playlist came back.
            activity.hideProgress();
        } else if ("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on an unknown status name; of all statuses only ERROR_EXPANDING
                // causes any action.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
