/*
 * List screen that shows a playlist of audio items and drives a bound audio service to play,
 * pause, stop, skip and seek them. onStart binds the service and registers receivers for playback,
 * ringtone and playlist manager broadcasts; those receivers call back into the package-visible
 * methods here, and onStop undoes all of it. The playlist either comes from the playlist manager
 * service (loaded, or expanded from resource arrays when loading fails) or is built directly, and
 * it reaches the service through updateServicePlaylist and playTrack. Shuffle and repeat modes
 * live in shared preferences and are copied onto both playlists, while list position and dialog
 * fields survive restarts through preferences and the saved bundle.
 */
package com.vellaria.AK47Sounds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * A list view based activity for playing, pausing, and stopping audio
 */
public class Audio154720 extends SherlockListActivity implements View.OnClickListener {

    private static boolean debugEnabled = true;
    
    // Action bar helper
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

	// done loading the playlist
	private Audio154720$PlaylistManagerReceiver playlistManagerReceiver;

	// gets and saves track info
	private TrackInfoTask trackInfoTask;

	// other instance variables
	private View trackInfoView;

	// info on the track that was tapped
	int trackInfoScrollY;
	/**
	 * These fields feed the track info dialog: applyTrackInfo fills them, onPrepareDialog shows
	 * each non-empty one with its heading, and onSaveInstanceState and onCreate carry them across
	 * a restart.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	// item whose track info is being fetched
	AudioItem pendingItem;

	// task loading info on the pending track
	PlayerTask playerTask;

	/**
	 * URL checked by isDifferentFromLast: a live stream whose URL equals it gets empty metadata
	 * instead of a remote fetch. It is saved and restored with the instance state, and volatile
	 * makes a write on any thread visible to the next read.
	 */
	volatile String lastBad7Html;

	// whether the playlist can still be expanded
	private boolean playlistExpandable;
	
	// if playlist has changed
	boolean needsListRefresh;

	// anticipating an orientation change
	private boolean configChanging;

	// list selection
	private Parcelable listState;

	// options menu
	private MenuItem refreshItem;
	/**
	 * Set when showProgress is called before the options menu exists; onCreateOptionsMenu replays
	 * the request once the refresh item is found, and it is saved across restarts.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	
	// dialogs
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to get playlist indexes in clicks and context menus; it stays 0
	 * in this class, so both kinds of index are equal.
	 */
	private int listOffset;
	
	// playlist
	Playlist playlist;
	AudioCacheStore playlistLoader;

	// progress
	SeekBar seekBar;
	/**
	 * Looked up on first use by setCurrentTime; stopProgressTicker does nothing until it is set.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageView coverView;
	
	// buttons
	private ImageButton playButton;
	/**
	 * Both buttons are looked up lazily and updatePlayPauseButtons keeps exactly one of them
	 * visible.
	 */
	private ImageButton pauseButton;
	
	// status
	String statusText;
	
	// theme
	int themeIndex = -1;

	// external services
	AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it only when null, and onStop unregisters and clears it, so repeated starts
	 * never register twice.
	 */
	private Audio154720$AudioServiceReceiver audioServiceReceiver;
	boolean serviceFlag;
	private Audio154720$SetRingtoneReceiver setRingtoneReceiver;

	// ringtone caching
	AudioCacheService cacheService;

	// preferences
	private StreamType streamType = StreamType.STREAM;

	// toasts
	private Toast toast = null;

	// service connection
	boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued and cleared in onStop; together with serviceBound it keeps
	 * onStart from issuing a second bind while one is pending.
	 */
	private boolean bindRequested = false;

	// context menu options
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate both the context menu entries and their handlers; all of them are true in
	 * this class.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	// share
	private boolean showShareAction = true;

	boolean readyFlag = false;
	
	// messages
	private final Handler handler = new Handler();

	// orientation
	private int rotation = -1;

	// service connections
	private ServiceConnection playerConnection = new PlayerConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);


	// tickers
	ProgressTicker progressTicker = new ProgressTicker(new ProgressCallback(this));
	/**
	 * Posted on the seek bar one second ahead by updateSeekBar whenever the service is playing.
	 */
	Runnable progressRunnable = new ProgressRunnable(this);

	/**
	 * Describes the given item for sharing
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		// Builds the share text: the title, then any non-empty subfeed, feed and subscription in
		// parentheses separated by commas, then the URL when the item shares it; without a title
		// only the bare URL is used, and without that an empty string. Example: title Song, empty
		// subfeed, feed F, subscription S and a shared URL u give Song (F, S) u.
		String item = "";
		if (audioItem != null) {
			item = audioItem.getTitle();
			if ((item == null) || (item.length() <= 0)) {
				String url = audioItem.getUrl();
				if ((url == null) || (url.length() <= 0)) {
					item = "";
				} else {
					item = audioItem.getUrl();
				}
			} else {
				String s1 = audioItem.getSubfeed();
				String s2 = audioItem.getFeed();
				String s3 = audioItem.getSubscription();
				boolean b1 = (s1 != null) && (s1.length() > 0);
				boolean b2 = (s2 != null) && (s2.length() > 0);
				boolean b3 = (s3 != null) && (s3.length() > 0);
				if (b1 || b2 || b3) {
					item += " (";
					if (b1) {
						item += s1;
						if (b2) {
							item += ", " + s2;
						}
						if (b3) {
							item += ", " + s3;
						}
					} else if (b2) {
						item += s2;
						if (b3) {
							item += ", " + s3;
						}
					} else if (b3) {
						item += s3;
					}
					item += ")";
				}
				if (audioItem.isUrlShared()) {
					if (item.length() > 0) {
						item += " ";
					}
					item += audioItem.getUrl();
				}
			}
		}
		// Even a null item passes the empty string through the listening_to format.
		return getString(R.string.listening_to, item);
	}

	/**
	 * Sets the selected audio item as the ringtone, notification sound, or alarm sound
	 */
	private void setAsSound(int position, int type) {
		// Checks run in order: storage mounted, playlist present, item found, not a live stream,
		// and for ringtones a phone radio. The first failure shows a long toast and stops. When
		// all pass, the item, the playlist folder and the type go to SetRingtoneService, which
		// answers by broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						CharSequence text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
						CharSequence text = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.vellaria.AK47Sounds.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.vellaria.AK47Sounds.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.vellaria.AK47Sounds.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					CharSequence text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			} else {
				CharSequence text = getString(R.string.error_no_playlist);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// ringtoneTypeName throws for any type other than ringtone, notification or alarm; the
			// callers here only pass those three.
			CharSequence text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attempts to load the playlist 
	 */
	private void loadPlaylist(long maxAge) {
		// maxAge is in milliseconds. onCreate passes 0 to force a reload while track info is
		// showing, and a day (24 hours) otherwise.
		Intent intent = new Intent("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.action.LOAD", null,
				Audio154720.this, Audio154720_PlaylistManager.class);
		// savePlaylist and expandPlaylist use the same file name, so loading, saving and expanding
		// all work on one stored playlist.
		intent.putExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.FILENAME", "Audio154720_playlist.json");
		intent.putExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Redraws the listing of playlist items
	 */
	void refreshList(ListView listView) {
		
		// The adapter is created on the first call and afterwards only given the new playlist, so
		// the list keeps a single adapter.
		if (listView != null) {
			PlaylistAdapter listAdapter = null;
			if (getListAdapter() == null) {
				listAdapter = new PlaylistAdapter(this, playlist);
				setListAdapter(listAdapter);
			} else {
				listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			
			// Reads the row index and pixel offset written by saveListPosition, both defaulting to
			// 0, to restore the first visible row and its top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// restore list state
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// When a refresh is flagged, track 0 starts if the service is idle, or if it is active
			// on a different playlist; a service already active on this playlist is left alone.
			// The flag is cleared either way so it fires once.
			if (needsListRefresh && (playlist != null) && (audioService != null)) {
                boolean hasCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle()) {
                    playTrack(0);
                } else if (audioService.isActive()) {
					if (!hasCurrentTrack) {
						playTrack(0);						
					}
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Copies the track info of the item and its stream metadata into the dialog fields
	 */
	void applyTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
		// The comparison with TrackMetadata.empty() is by reference, so only that shared instance
		// counts as having no metadata.
		if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackMetadata.getCurrentSong().length() > 0) {
				// Example: title Radio with current song Tune gives Radio, an empty line, then
				// Tune.
				trackTitle = audioItem.getTitle() + lineSeparator + lineSeparator + trackMetadata.getCurrentSong();
			} else {
				trackTitle = audioItem.getTitle();
			}
			// A non-zero status reads online and zero offline; the next lines give current and
			// unique listeners, peak, maximum and bitrate, one line each, separated by the
			// platform line separator.
			trackShoutcast = new StringBuilder()
					.append(trackMetadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							trackMetadata.getCurrentListeners(),
							trackMetadata.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							trackMetadata.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							trackMetadata.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							trackMetadata.getBitrate())).toString();
		} else {
			trackTitle = audioItem.getTitle();
			trackShoutcast = "";
		}
		// These three are always reset to empty here, so onPrepareDialog hides their sections
		// after this call.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.getDescription();
	}

	/**
	 * Checks whether the given url has a cached file
	 */
	boolean isCached(String url) {
		// False without a bound cache service or with a null or empty url; otherwise true only
		// when the file at the path the cache service gives for that url exists.
		return (cacheService != null) && (url != null) && (url.length() > 0)
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Shows the track info of the item in the track info dialog
	 * @param audioItem The item the info belongs to
	 * @param trackMetadata The stream metadata of the item
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		// Clearing the task and the pending item marks the fetch as finished, so
		// onSaveInstanceState stops storing the item; the dialog work is posted to the handler and
		// runs later on the thread that created it.
		playerTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new TrackInfoPoster(this, audioItem, trackMetadata));
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track where possible
	 */
	void updateServicePlaylist(Playlist incomingPlaylist) {
		// Gives the service the incoming playlist but first tries to keep the service's current
		// track on it. The search runs only when the service holds a playlist that differs from
		// the activity's current one yet has the same identity as the incoming one.
		if ((audioService != null) && (incomingPlaylist != null)) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				if (!svcPlaylist.isEqual(playlist)) {
					if (!svcPlaylist.isSamePlaylist(incomingPlaylist)) {
						// A service whose playlist has another identity is left alone; nothing is
						// set or applied.
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// An index of -1, or one that no longer points at the service's current item,
					// is recomputed: first by item in the incoming list, then by URL. Example: the
					// current item sits at 3 in the service but at 5 in the incoming list, so
					// indexOf gives 5.
					if ((index == -1) || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = incomingPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = incomingPlaylist.indexOfUrl(audioItem.getUrl());
							}
						} else {
							index = -1;
						}
					}
					// An index still at -1 leaves the incoming playlist's own current index as it
					// was.
					if (incomingPlaylist.isValidIndex(index)) {
						incomingPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service had a playlist, even when it
				// equals the activity's.
				incomingPlaylist.setPlayerState(audioService.getState());
			}
			// A service holding no playlist receives the incoming one with no index adjustment.
			audioService.setPlaylist(incomingPlaylist);
			audioService.applyPlaylist();
		}
	}

	/**
	 * Shows the shuffle mode in its indicator
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies and stores the shuffle mode
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		// The mode is applied separately to the activity's playlist and to the service's;
		// shuffling the activity's list redraws its rows.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// The service copy is shuffled only when its order differs from the activity's
				// list, or there is no activity list, so a service that shares the list just
				// shuffled is not shuffled a second time.
				if ((playlist == null) || (!svcPlaylist.hasSameOrder(playlist))) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Modes are stored in the named preferences file that getShuffleMode and getRepeatMode
		// read; commit writes synchronously before returning.
		SharedPreferences prefs = getSharedPreferences("com.vellaria.AK47Sounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu selections pass null, so only taps on the indicators show a toast.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows the repeat mode in its indicator
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (mode) {
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Applies and stores the repeat mode
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// Unlike shuffle, repeat is set on the service itself and then on the activity's playlist,
		// and it is stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.vellaria.AK47Sounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows either the play or the pause button
	 */
	void updatePlayPauseButtons(boolean showPause) {
		// Pause shows only while the service plays this activity's playlist; for example a true
		// argument while the service holds another playlist still shows play.
		showPause = showPause && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Checks whether the url differs from the last bad one
	 */
	boolean isDifferentFromLast(String url) {
		// A null url always counts as not different.
		return (url != null) && (!url.equals(lastBad7Html));
	}

	/**
	 * Starts the service that plays the selected track
	 */
	void playTrack(int position) {
		// Marks the position as current, hands the whole playlist to the service with auto-play
		// off, then asks the service by intent to play that index.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Items come from the adapter, so refreshList must have set one first; position is an
		// adapter index, equal to the playlist index while listOffset is 0.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.applyPlaylist();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio154720.this, audioService.getClass());						
				intent.putExtra("com.vellaria.AK47Sounds.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing titleView makes the next updateSeekBar set the title from the service's
				// now-playing text.
				titleView = null;
				// If not yet bound, the play intent is also used to bind; once bound the seek bar
				// is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Shows a message in the shared toast
	 */
	private void showToast(String message) {
		// One toast is reused, so a new message replaces the shown text instead of queuing another
		// toast.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the track total time
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

	/**
	 * Sets the track elapsed time
	 */
	final void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist, or redraws the list view if it can't be built
	 */
	final void expandPlaylist() {
		// Builds a fresh playlist from the asset path, puts it in the manager's static holder,
		// then asks the manager to expand it from the four track resource arrays and save the
		// result. The progress shown here is hidden when PLAYLIST_EXPANDED or an ERROR broadcast
		// arrives.
		Intent intent = new Intent("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio154720_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(Audio154720.this);
		Playlist newPlaylist = builder.setPath("Audio154720/playlist_623594_629005_154720")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setActivityName(getClass().getName())
				.build();

		if (newPlaylist != null) {
			
			Audio154720_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154720_track_files);
			intent.putExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154720_track_titles);
			intent.putExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154720_track_descriptions);
			intent.putExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154720_track_types);
			
			intent.putExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.FILENAME", "Audio154720_playlist.json");
			intent.putExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		} else {
			// When the builder returns null, the list is redrawn with the current playlist and the
			// manager is not called.
			Toast.makeText(Audio154720.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}		
	}
												  
	/**
	 * Sets the title of the track
	 */
	final void setTrackTitle(String title) {
		// statusText mirrors the shown title, so the receivers can compare it with the no-track
		// text and it survives restarts.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Reads the repeat mode from the preferences
	 */
	final RepeatMode getRepeatMode() {
		// Preferences normally answer, with OFF as default; the playlist, service and OFF
		// fallbacks apply only when no preferences object comes back. valueOf throws on a stored
		// name that is not a RepeatMode.
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.vellaria.AK47Sounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Reads the shuffle mode from the preferences
	 */
	final PlaylistMode getShuffleMode() {
		// Same lookup as getRepeatMode with SEQUENTIAL as default, under the PLAYLIST_MODE key.
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.vellaria.AK47Sounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(
					prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the list position and the playlist state
	 */
	private void saveListPosition() {
		// Stores the first visible row and its top offset in pixels for refreshList; with no rows
		// on screen the offset is 0.
		int listIndex = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int listTop = (itemView == null) ? 0 : itemView.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				// Player state and current index are written only when a playlist exists, into the
				// same private preferences.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Checks whether the audio service is playing the current playlist
	 */
	final boolean isPlayingPlaylist() {
		// True only when both exist and the service's playlist has the same identity; most UI
		// updates gate on it.
		return (audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Checks whether the device has a phone radio
	 */
	private boolean hasPhoneRadio() {
		// A device with no telephony manager counts as having a radio; otherwise any phone type
		// but NONE counts.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;		
	}
	
	/**
	 * Builds the share intent describing what is playing
	 */
	private Intent buildShareIntent() {
		// Prefers the service's loaded track: its now-playing text unless empty or the no-track
		// text, plus the URL when shared. Without a loaded track it describes the playlist's
		// current item. If both give nothing, the app name from ShareHelper fills the listening_to
		// text.
		String nowListeningTo = "";
		if ((audioService != null) && (audioService.isTrackLoaded())) {
			// playing audio stream
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				nowListeningTo = getString(R.string.listening_to, title);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.isUrlShared()) {
					if (nowListeningTo.length() > 0) {
						nowListeningTo += " ";
					}
					nowListeningTo += audioItem.getUrl();							
				}
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			// playing audio playlist
			AudioItem audioItem = playlist.getCurrentItem();
			nowListeningTo = describeNowPlaying(audioItem);
		}
		if (nowListeningTo.length() == 0) {
			nowListeningTo = getString(R.string.listening_to, ShareHelper.getAppName(Audio154720.this, themeIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);

		return intent;
	}

	/**
	 * Shows the progress indicator
	 */
	private void showProgress() {
		// The indicator is the refresh item's action view; before the menu exists the request is
		// kept in progressPending and replayed by onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Hides the progress indicator
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// Clearing the pending flag here means a hide before the menu exists cancels an earlier
		// show.
		progressPending = false;
	}

	/**
	 * Stops the progress ticker and shows the elapsed time
	 */
	void stopProgressTicker() {
		// Does nothing until currentTimeView has been looked up; otherwise it removes the queued
		// tick, marks the ticker stopped and makes the elapsed time visible.
		if ((progressTicker != null) && (currentTimeView != null)) {
			progressTicker.handler.removeCallbacks(progressTicker.tickRunnable);
			progressTicker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the progress ticker unless it is already running
	 */
	void startProgressTicker() {
		if (progressTicker != null) {
			// The running flag keeps a second call from queuing a second tick; the first tick
			// comes one interval later.
			if (!progressTicker.running) {
				progressTicker.handler.postDelayed(progressTicker.tickRunnable, progressTicker.intervalMillis);
				progressTicker.running = true;
			}
		}
	}

	/**
	 * Shows the stored shuffle and repeat modes in their indicators
	 */
	void updateIndicators() {
		// Both indicators show the stored modes, not those on the playlist.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Updates the seek bar from the audio service
	 */
	final void updateSeekBar() {
		// The bar is looked up on every call because onStop clears the field. It is enabled only
		// while the service plays this playlist; max is the duration in milliseconds, and a
		// position or duration of -1 shows as 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int elapsedMillis = audioService.getPosition();
					if (elapsedMillis != -1) {
						seekBar.setProgress(elapsedMillis);
						setCurrentTime(TimeFormat.format(elapsedMillis));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalMillis = audioService.getDuration();
					if (totalMillis != -1) {
						setTotalTime(TimeFormat.format(totalMillis));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// While playing, progressRunnable runs one second later to continue
						// updating the position.
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);						
					}			
				} else {					
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the list of audio items in persistent storage
	 */
	final void savePlaylist() {
			// The playlist reaches the manager through its static holder, then the SAVE intent
			// writes it to the shared file name.
			Intent intent = new Intent("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.action.SAVE", null,
					Audio154720.this, Audio154720_PlaylistManager.class);
			intent.putExtra("com.vellaria.AK47Sounds.PlaylistManager.extra.FILENAME", "Audio154720_playlist.json");
			Audio154720_PlaylistManager.setPlaylist(playlist);
			startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the playlist to the service and asks it to play the current index, or
			// index 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio154720.this, audioService.getClass());						
					intent.putExtra("com.vellaria.AK47Sounds.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() : 0);
					intent.putExtra("com.vellaria.AK47Sounds.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio154720.this, audioService.getClass());						
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio154720.this, audioService.getClass());						
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Prev and next go through the service only when it plays this playlist; otherwise
				// they move the playlist's own cursor and redraw the rows, or toast when there is
				// no playlist.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio154720.this, audioService.getClass());						
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio154720.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio154720.this, audioService.getClass());						
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio154720.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id carries the adapter position and the group id the action, as added in
		// onCreateContextMenu.
		int position = item.getItemId();
		if (position != -1) {
			position = listOffset + position;
			int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1 to 3 set the item as ringtone, notification or alarm sound; each flag is
			// checked again here as well as when the menu is built.
			case 1:
				if (ringtoneEnabled) {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				return true;
			case 2:
				if (notificationEnabled) {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				return true;
			case 3:
				if (alarmEnabled) {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				return true;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String title = describeNowPlaying(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, ShareHelper.getAppName(Audio154720.this,
										themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(Audio154720.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio154720.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// The item is kept in pendingItem and dialog 3 is shown; onPrepareDialog then starts
			// the fetch for it.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				return true; 
			// Groups 11 and 12 download a cacheable, non-live item and differ only in the last
			// flag and AUTOPLAY (true for 11, false for 12); without a bound cache service the
			// request goes as a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.getUrl(), false, true);
							} else {
								Intent intent = new Intent
										("com.vellaria.AK47Sounds.AudioCache.action.DOWNLOAD", null,
												Audio154720.this.getApplicationContext(),
												AudioCacheService.class);						
								intent.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", audioItem.getUrl());
								intent.putExtra("com.vellaria.AK47Sounds.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				return true; 
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.getUrl(), false, false);
							} else {
								Intent intent = new Intent
										("com.vellaria.AK47Sounds.AudioCache.action.DOWNLOAD", null,
												Audio154720.this.getApplicationContext(),
												AudioCacheService.class);						
								intent.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", audioItem.getUrl());
								intent.putExtra("com.vellaria.AK47Sounds.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true; 
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.clearCache(audioItem.getUrl());
						}
					}
				}
				return true;
			case 14:
				playTrack(position);
				return true;
			case 15:
				playTrack(position);
				return true;
			// Pause and stop act only on the item currently playing from this playlist.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						if (isPlayingPlaylist()) {
							if (playlist.isCurrentIndex(position)) {
								audioService.applyPlaylist();
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null,
										Audio154720.this, audioService.getClass());						
								startService(intent);							
							}
						}
					}
				}
				return true;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						if (isPlayingPlaylist()) {
							if (playlist.isCurrentIndex(position)) {
								audioService.applyPlaylist();
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null,
										Audio154720.this, audioService.getClass());						
								startService(intent);
							}
						}
					}
				}
				return true;
			// Rewinding the current track seeks the service to 0 and resets its cached position;
			// for other items only the cached position resets. Rows redraw only when one of these
			// ran.
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						boolean refresh = false;
						if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
							audioService.applyPlaylist();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getItemKey(position), 0);
							}
							refresh = true;
						}
						else if (cacheService != null) {
							cacheService.setPosition(playlist.getItemKey(position), 0);
							refresh = true;
						}
						if (refresh) {
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				return true;
			// Deleting goes through the bound cache service or, when unbound, a DELETE intent
			// carrying the URL.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(audioItem.getUrl());							
						} else {
							Intent intent = new Intent
									("com.vellaria.AK47Sounds.AudioCache.action.DELETE", null,
											Audio154720.this.getApplicationContext(),
											AudioCacheService.class);						
							intent.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", audioItem.getUrl());
							startService(intent);
						}
					}
				}
				return true; 
			default:
				return super.onContextItemSelected(item);
			}
		}
		// An item id of -1 is passed to the superclass.
		return super.onContextItemSelected(item);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any of the view lookups below.
		setContentView(R.layout.audio_list);
		
			ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
			if (musicControlsStub != null) {
				musicControlsStub.setLayoutResource(R.layout.music_controls);
				// NO_ID keeps the root id that the inflated controls layout gives itself; the stub
				// is hidden if inflation returns nothing.
				musicControlsStub.setInflatedId(View.NO_ID);
				View musicControlsView = musicControlsStub.inflate();
				if (musicControlsView == null) {
					musicControlsStub.setVisibility(View.GONE);
				} else {
					TextView titleText = (TextView) musicControlsView.findViewById(R.id.track_title);
					if (titleText != null) {
						String color = "#bebebe";
						try {
							// Example: #abc becomes #aabbcc and #fabc becomes #ffaabbcc.
							// parseColor throws IllegalArgumentException on a bad string, which is
							// caught so the default color stays.
							if (color.charAt(0) == '#') {
								String text;
								switch (color.length()) {
								case 5:
								case 4:
									// expand the short form #rgb or #argb
									text = "#";
									for (int i = 1; i < color.length(); ++i) {
										char c = color.charAt(i);
										text += c;
										text += c;
									}
									color = text;
									break;
								default:
									break;
								}
							}
							titleText.setTextColor(Color.parseColor(color));
						} catch (IllegalArgumentException e) {
						}
					}
				}
			}			

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffleBox != null) {
			indicatorShuffleBox.setOnClickListener(this);
		}
		View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeatBox != null) {
			indicatorRepeatBox.setOnClickListener(this);
		}

		// read the saved theme
		if (themeIndex == -1) {
			themeIndex = ShareHelper.getThemeIndex(this);
		}

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			ShareHelper.setupActionBar(supportActionBar, false, actionBarHelper.getDrawableId(this, "button_grid"));
			ShareHelper.applyTheme(this, supportActionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(2134061875);
		}

		// Set when a track info fetch was running at save time; it forces a fresh load with no age
		// allowance below.
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// we were called by the system to restore ourself after we were killed.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredShowingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// reset screen elements
			statusText = savedInstanceState.getString("StatusText");			
			if (null != statusText)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is idle, an expandable playlist is loaded through it (max age 0 when
		// track info is involved, else one day), and any other playlist is built locally and shown
		// at once. When the manager is busy, its broadcasts deliver the playlist and only the
		// progress indicator is restored.
		needsListRefresh = false;

		if (!Audio154720_PlaylistManager.isActive(this)) {			
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || restoredShowingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);				
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(Audio154720.this);
				playlist = builder.setPath("Audio154720/playlist_623594_629005_154720")
						.setActivity(Audio154720.this)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setActivityName(getClass().getName())
						.build();

				refreshList(listView);					
			}
		} else {
			// After a restore the expandable flags already came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio154720_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		LifecycleHelper.onCreate(this, contentLayout);

		ThemeHelper.apply(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Entries use the adapter position as item id and the action as group id, which
		// onContextItemSelected reads back; the ringtone entry also needs a phone radio.
		int position = listOffset + adapterMenuInfo.position;
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				// Without an item only the generic header is set, but the sound and share entries
				// are still added.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}				
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 is the track info view, filled in onPrepareDialog; 3 is the indeterminate
		// progress shown while info is fetched. The inflated info view is kept in trackInfoView
		// for later lookups.
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new InfoOkListener(this));
			builder.setOnCancelListener(new InfoCancelListener(this));
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Creates the option menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getSupportMenuInflater();
			// The share provider gets its intent once, when the menu is built.
			inflater.inflate(R.menu.audio_list_options_menu, menu);
			if (showShareAction) {
				MenuItem shareItem = menu.findItem(R.id.share);
				if (shareItem != null) {
					ShareActionProvider share = (ShareActionProvider) shareItem.getActionProvider();
					if (share != null) {
						share.setShareHistoryFileName("share_history.xml");
						share.setShareIntent(buildShareIntent());
					}
				}
			} else {
				menu.removeItem(R.id.share);
			}
			inflater.inflate(R.menu.default_options_menu, menu);
			// The refresh item is kept only when the playlist can be expanded, and a progress
			// request made before the menu existed is replayed on it.
			if (needRefreshAction) {
				refreshItem = menu.findItem(R.id.refresh);
				if (progressPending) {
					showProgress();
				}
			} else {
				refreshItem = null;
				menu.removeItem(R.id.refresh);
			}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		// cancel(true) asks the running info task to stop and allows interrupting its thread.
		if (playerTask != null) {
			playerTask.cancel(true);
			playerTask = null;
		}

		// free resources
		pendingItem = null;

		audioService = null;

		if (coverView != null) {
			coverView.setImageDrawable(null);
			coverView.setBackgroundDrawable(null);
			coverView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Taps play the row; negative indexes are skipped.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio154720.this, audioService.getClass());						
				startService(intent);
			}
			break;
		case R.id.refresh:
			// The list position is saved before expanding so refreshList can restore it
			// afterwards.
			saveListPosition();
			this.expandPlaylist();
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio154720.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			// handled stays false for shuffle entries, so ShareHelper and the superclass also
			// receive them.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Without a playlist the repeat entries do nothing here and are passed on.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			break;
		default:
			handled = false;
			break;
		}
		// Evaluation stops at the first handler that returns true.
		return handled || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();						

		// Saving on every pause keeps the stored position current for the next refreshList.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each section (artist, album, year, status, description) shows its heading,
		// divider and text only when its field is non-empty; an empty title shows the no-title
		// text instead.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((trackTitle != null) && (trackTitle.length() > 0)) {
							titleText.setText(trackTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}						
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}						
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}						
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}						
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}						
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}						
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}						
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}						
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting runs ScrollToSavedPosition from the message queue rather
								// than during dialog preparation.
								scrollView.post(new ScrollToSavedPosition(this, scrollView));
							}
						}						
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}						
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for pendingItem: live streams use RemoteInfoTask, assets
			// an AssetLoadTask on the opened descriptor and other items a StreamInfoTask; the
			// running task is kept in playerTask so it can be cancelled.
			AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					// A live stream is fetched remotely unless its URL equals lastBad7Html; otherwise
					// empty metadata is shown.
					if (isDifferentFromLast(audioItem.getUrl())) {
						// fetch the stream info
						pendingItem = audioItem;
						TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, audioItem);
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
						
						playerTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.getUrl());
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackLoadCallback trackLoadCallback = new TrackLoadCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetLoadTask assetLoadTask = new AssetLoadTask(trackLoadCallback);
						playerTask = assetLoadTask;
						try {
							AssetManager assets = getAssets();
							String filename = audioItem.getUrl();
							// A dialog restored before the reloaded playlist is back has no folder.
							String path = (playlist != null) ? playlist.getFolder() : null;
							if ((path != null) && !("".equals(path))) {
								// Example: folder sounds and file a.mp3 open sounds/a.mp3.
								filename = path + "/" + filename;
							}
							AssetFileDescriptor assetFileDescriptor = assets
									.openFd(filename);
							assetLoadTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							// A missing asset clears the fetch state and posts TrackLoadFailure to
							// the handler instead of throwing.
							e.printStackTrace();
							playerTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackLoadFailure(this, audioItem));
							}
						}						
					} else {
						StreamInfoTask streamLoadTask = new StreamInfoTask(trackLoadCallback);
						playerTask = streamLoadTask;
						streamLoadTask.execute(audioItem.getUrl());
					}
				}
			} else if (handler != null) {
				// With no pending item, NoItemHandler is posted to the handler.
				handler.post(new NoItemHandler(this));				
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				PlaylistMode shuffleMode = getShuffleMode();
				// The entry matching the stored mode is checked every time the menu is prepared.
				int itemId = (shuffleMode == PlaylistMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = repeatMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded: an expanded status runs the expansion again and
		// a saved one reloads with a one-day max age.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio154720_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is held until onResume, which applies it once and drops it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Keys match those read in onCreate and onRestoreInstanceState; the pending item is stored
		// only while a fetch runs, which onCreate treats as an unfinished track info request.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is written only while the dialog shows; otherwise the key is
				// absent and onCreate reads 0.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);

		ShareHelper.updateActionBar(getSupportActionBar(), themeIndex);

		streamType = PodcastPreferences.getStreamType(this);
		
		// Binds to the audio service with a START intent unless already bound or a bind is
		// pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.vellaria.AK47Sounds.audio.action.START", null,
					Audio154720.this, AudioService.class);						
			intent.putExtra("com.vellaria.AK47Sounds.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.vellaria.AK47Sounds.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.vellaria.AK47Sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.vellaria.AK47Sounds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.vellaria.AK47Sounds.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.vellaria.AK47Sounds.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio154720$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.vellaria.AK47Sounds.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.vellaria.AK47Sounds.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio154720$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.vellaria.AK47Sounds.Audio154720.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio154720$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// The seek bar is synced last; later changes arrive through the receivers registered
		// above.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist the manager has not saved yet is saved before leaving.
		if (playlistExpandable) {
			if (!Audio154720_PlaylistManager.isSaved(this)) {
				savePlaylist();
			}
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so their next use looks them up again.
		titleView = null;
		seekBar = null;

		hideProgress();

		LifecycleHelper.onStop(this);
	}
}
