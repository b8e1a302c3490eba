/*
 * Plays one playlist track at a time through a single MediaPlayer, driven by start intents
 * carrying the five action constants and by bound clients that reach the service through
 * AudioBinder. startTrack builds a new player and prepares it asynchronously; onPrepared starts
 * it, onCompletion advances the playlist and onError stops. Every state change goes through
 * setState, which copies the state into the playlist and broadcasts it. Clients hand over a
 * playlist with setPlaylist, then call applyPlaylist to take its modes and state.
 */
package com.vellaria.AK47Sounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current track of a playlist and broadcasts the player's state
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION_PLAY = "com.vellaria.AK47Sounds.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.vellaria.AK47Sounds.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.vellaria.AK47Sounds.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.vellaria.AK47Sounds.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.vellaria.AK47Sounds.audio.action.NEXT";

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * Kept in step with the playlist's player state by setState and applyPlaylist.
	 */
	private PlayerState state = PlayerState.Stopped;
	private RepeatMode repeatMode = RepeatMode.OFF;
	// when set, handing over a playlist while idle starts its current track
	private boolean autoPlay;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent == null) ? null : intent.getAction();
		// START, the bind intent's action, needs nothing beyond the running service
		if (ACTION_PLAY.equals(action)) {
			// -1 stands for no index given. Resuming needs a paused player and the same track.
			// Example: paused on track 2, PLAY with 2 resumes it, while PLAY with 3 prepares track
			// 3 anew.
			int index = intent.getIntExtra("com.vellaria.AK47Sounds.extra.TRACK_INDEX", -1);
			if ((state == PlayerState.Paused) && (player != null) && (playlist != null)
					&& playlist.isCurrentIndex(index)) {
				player.start();
				setState(PlayerState.Playing);
			} else {
				// without a track to play, the first one is played
				startTrack(((playlist != null) && playlist.isValidIndex(index)) ? index : 0);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Pausing while Preparing or Stopped is ignored.
			if ((state == PlayerState.Playing) && (player != null)) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// A false return from the move leaves the current playback alone.
			if ((playlist != null) && playlist.moveToPrevious()) {
				startTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if ((playlist != null) && playlist.moveToNext(TrackAdvance.MANUAL)) {
				startTrack(playlist.getCurrentIndex());
			}
		}
		// Not sticky: a killed service is not restarted with a null intent, though a null intent
		// is still handled above.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder(this);
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC marks an advance at the end of a track, unlike the MANUAL one of the NEXT
		// action; a false return stops playback.
		if ((playlist != null) && playlist.moveToNext(TrackAdvance.AUTOMATIC)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String title = getNowPlayingText();
		stop();
		broadcastError(title);
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// after it.
		return true;
	}

	/**
	 * Loads the track at the index into a new player, which starts once prepared
	 */
	private void startTrack(int index) {
		AudioItem item = (playlist == null) ? null : playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The old player is released before a new one is made, so at most one player is held at a
		// time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// asset tracks lie in the playlist's folder, as in Audio154720's track info
				String path = playlist.getFolder();
				// Example: folder "sounds" and url "shot.ogg" open "sounds/shot.ogg" in the
				// assets; an empty or null folder uses the url alone.
				String filename = ((path != null) && (path.length() > 0)) ? path + "/" + item.getUrl() : item.getUrl();
				try (AssetFileDescriptor fd = getAssets().openFd(filename)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.getUrl());
			}
			// Preparing is broadcast before prepareAsync, which later calls onPrepared to start
			// playback.
			setState(PlayerState.Preparing);
			broadcastNowPlayingText();
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure to open or set the source stops playback and reports the item's title.
			stop();
			broadcastError(item.getTitle());
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// Copied into the playlist so that a saved playlist records the state.
			playlist.setPlayerState(newState);
		}
		Intent intent = broadcastIntent("com.vellaria.AK47Sounds.broadcast.STATE_CHANGED");
		intent.putExtra("com.vellaria.AK47Sounds.extra.STATE", newState.name());
		intent.putExtra("com.vellaria.AK47Sounds.extra.PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = broadcastIntent("com.vellaria.AK47Sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.vellaria.AK47Sounds.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
	}

	private void broadcastError(String title) {
		Intent intent = broadcastIntent("com.vellaria.AK47Sounds.broadcast.ERROR");
		intent.putExtra("com.vellaria.AK47Sounds.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
		sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Takes the repeat mode and the player state of the playlist; without a loaded player the
	 * playlist is stopped
	 */
	public void applyPlaylist() {
		if (playlist == null) {
			return;
		}
		// Example: a playlist saved while Playing but handed to a service with no player is reset
		// to Stopped, and with autoPlay set its current track is then started.
		repeatMode = playlist.getRepeatMode();
		if (player == null) {
			playlist.setPlayerState(PlayerState.Stopped);
		}
		state = playlist.getPlayerState();
		if (autoPlay && isIdle()) {
			startTrack(playlist.getCurrentIndex());
		}
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	/**
	 * The title of the current track, or "" without one
	 */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return ((item == null) || (item.getTitle() == null)) ? "" : item.getTitle();
	}

	public AudioItem getCurrentItem() {
		return (playlist == null) ? null : playlist.getCurrentItem();
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return (playlist == null) ? PlaylistMode.SEQUENTIAL : playlist.getPlaylistMode();
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Checks whether a prepared track is playing or paused
	 */
	public boolean isTrackLoaded() {
		// Preparing is excluded because duration and position are read only from a prepared
		// player.
		return (player != null) && ((state == PlayerState.Playing) || (state == PlayerState.Paused));
	}

	/**
	 * The length of the loaded track in milliseconds, or -1
	 */
	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	/**
	 * The elapsed time of the loaded track in milliseconds, or -1
	 */
	public int getPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return (player != null) && player.isPlaying();
	}

	/**
	 * Moves the loaded track to the given milliseconds and broadcasts the new position
	 */
	public void seekTo(int millis) {
		if (isTrackLoaded()) {
			player.seekTo(millis);
			Intent intent = broadcastIntent("com.vellaria.AK47Sounds.broadcast.POSITION_CHANGED");
			// The broadcast carries the requested millis, not a position read back from the
			// player.
			intent.putExtra("com.vellaria.AK47Sounds.extra.SEEK_POSITION", millis);
			sendBroadcast(intent);
		}
	}
}
