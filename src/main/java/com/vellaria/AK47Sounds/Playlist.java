package com.vellaria.AK47Sounds;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track and the play modes
 */
public class Playlist {

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private final String folder;
	private final String activityName;
	private int currentIndex = -1;
	private PlayerState playerState = PlayerState.Stopped;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;

	public Playlist(String folder, String activityName, PlaylistMode playlistMode, RepeatMode repeatMode) {
		this.folder = folder;
		this.activityName = activityName;
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
	}

	/**
	 * Checks whether the app's track arrays hold tracks to expand the playlist from
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getStringArray(R.array.Audio154720_track_files).length > 0;
	}

	public void addItem(AudioItem item) {
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getFolder() {
		return folder;
	}

	public String getActivityName() {
		return activityName;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return (index != -1) && (index == currentIndex);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The index of the item with the same url, or -1
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); ++i) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); ++i) {
			if ((url != null) && url.equals(items.get(i).getUrl())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The key of the item in the audio cache: its url
	 */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return (item == null) ? null : item.getUrl();
	}

	/**
	 * Checks whether the other playlist was built for the same folder and screen, such as a
	 * reloaded copy of this one
	 */
	public boolean isSamePlaylist(Playlist other) {
		return (other != null) && equal(folder, other.folder) && equal(activityName, other.activityName);
	}

	/**
	 * Checks whether the other playlist is the same one, in the same order, at the same track
	 */
	public boolean isEqual(Playlist other) {
		return isSamePlaylist(other) && hasSameOrder(other) && (currentIndex == other.currentIndex);
	}

	public boolean hasSameOrder(Playlist other) {
		if ((other == null) || (other.items.size() != items.size())) {
			return false;
		}
		for (int i = 0; i < items.size(); ++i) {
			if (!equal(items.get(i).getUrl(), other.items.get(i).getUrl())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts the items in a random order; the current item stays current
	 */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves to the previous track; returns false when there is none
	 */
	public boolean moveToPrevious() {
		if (currentIndex > 0) {
			--currentIndex;
		} else if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the next track; returns false when playing should stop. Repeating one track holds
	 * only when a track ends by itself; repeating all tracks wraps around at the end.
	 */
	public boolean moveToNext(TrackAdvance advance) {
		if ((repeatMode == RepeatMode.ONE_TRACK) && (advance == TrackAdvance.AUTOMATIC)) {
			return isValidIndex(currentIndex);
		}
		if (currentIndex + 1 < items.size()) {
			++currentIndex;
		} else if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
