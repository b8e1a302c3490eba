/*
 * Supplies one row per playlist item to a list view, showing its title. Only the current track of
 * the playlist that the bound service plays gets a play or pause icon, taken from the service's
 * state. setPlaylist swaps the playlist and asks the view to redraw. A null playlist gives no
 * rows.
 */
package com.vellaria.AK47Sounds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, with the player state on the current track
 */
public class PlaylistAdapter extends BaseAdapter {

	private final Audio154720 activity;
	private Playlist playlist;

	public PlaylistAdapter(Audio154720 activity, Playlist playlist) {
		this.activity = activity;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return (playlist == null) ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids follow the order and change when the playlist is
		// shuffled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// A new row is inflated only when there is no recycled one. A recycled row keeps its
			// old icon, so every branch below sets both the image and the visibility.
			row = LayoutInflater.from(activity).inflate(R.layout.audio_list_item, parent, false);
		}
		AudioItem item = getItem(position);
		TextView titleView = (TextView) row.findViewById(R.id.row_title);
		titleView.setText((item == null) ? "" : item.getTitle());

		// only the current track of the playlist the service plays shows the player state
		PlayerState state = PlayerState.Stopped;
		// isCurrentIndex is false for -1, so no row is marked while the playlist has no current
		// track.
		if (activity.isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
			state = activity.audioService.getState();
		}
		ImageView stateView = (ImageView) row.findViewById(R.id.row_state);
		// Preparing shows the same play icon as Playing.
		if ((state == PlayerState.Playing) || (state == PlayerState.Preparing)) {
			stateView.setImageResource(android.R.drawable.ic_media_play);
			stateView.setVisibility(View.VISIBLE);
		} else if (state == PlayerState.Paused) {
			stateView.setImageResource(android.R.drawable.ic_media_pause);
			stateView.setVisibility(View.VISIBLE);
		} else {
			stateView.setImageDrawable(null);
			stateView.setVisibility(View.GONE);
		}
		return row;
	}
}
