package com.jaldeZo.ostnarutooffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as the adapter's listener through
 * onTrackClick and onCreateTrackContextMenu. The receivers and the cache task are inner classes,
 * so they read and write this activity's fields directly.
 */
public class Audio609710 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;


			action = intent.getAction();

			if ("com.jaldeZo.ostnarutooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.jaldeZo.ostnarutooffline.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Turns the playlist manager's results into the activity's playlist. LOADED and EXPANDED do
	 * not carry the list in the intent: both read
	 * Audio609710_PlaylistManager.getCurrentPlaylist(), the same static slot that expandPlaylist
	 * and savePlaylist fill before starting the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;


			action = intent.getAction();

			if ("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist;
				boolean handToService;
				Playlist.RepeatMode oldRepeatMode;
				Playlist.ShuffleMode oldShuffleMode;


				if (audioService != null) {
					// Decided before playlist is replaced, so it compares the service's list with
					// the one this activity showed until now: true when the service has no list or
					// isSameAs reports the same list, false when it holds another list or is not
					// bound.
					handToService = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				} else {
					handToService = false;
				}

				// Taken before the swap, from the audio preferences first, so the loaded list
				// keeps the user's repeat and shuffle choices instead of the modes stored with it.
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();

				loadedPlaylist = Audio609710_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// playlist already equals loadedPlaylist at this point, so the comparison with
					// the field inside applyServicePlaylist sees the new list; that method hands
					// the list to a bound service and tries to keep the service's current track.
					applyServicePlaylist(playlist);

					// Builds the adapter on the first load or swaps its list, restores the saved
					// scroll row, starts a cache check and may start a pending auto-play track.
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded list back through the manager, to the same
					// Audio609710_playlist.json that loadPlaylist reads.
					savePlaylist();

					// handToService can only be true when audioService was non-null above, so the
					// service reference is set here; startIndex 0 matches what the other
					// hand-overs in this class set.
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Runs after the hand-over so isPlayingPlaylist, which compares the two lists,
					// already sees the new one.
					refreshPlaybackUi();

					/* update play/pause button */
					if (audioService != null && isPlayingPlaylist()) {
						// A paused service stops the blink timer that resetBlink starts for the
						// preparing and playing states.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}
			} else if ("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved file, so the list is rebuilt from the resource arrays; that
				// answer comes back later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean handToService;
				Playlist expandedPlaylist;
				Playlist.RepeatMode oldRepeatMode;
				Playlist.ShuffleMode oldShuffleMode;


				if (audioService != null) {
					handToService = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				} else {
					handToService = false;
				}

				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();

				// Same steps as the load branch, except that nothing is saved here, since
				// expandPlaylist already asked the manager to save after expanding, and the
				// playback views are not refreshed.
				expandedPlaylist = Audio609710_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					applyServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not a list came back, so the refresh indicator started by
				// expandPlaylist ends either way.
				stopRefreshAnimation();
			} else if ("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText;


				// The status extra holds the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException on any other name.
				statusText = intent.getStringExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus playlistStatus;


					playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:

							break;
						// Only the expand error stops the refresh indicator, because only
						// expandPlaylist starts it; load and save errors leave the view as it is.
						case ERROR_EXPANDING:

							stopRefreshAnimation();
							break;
						default:
							break;
					} // switch
				}
			}
		} // onReceive
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the audio service's broadcasts into the transport controls. Each broadcast is
	 * dropped while this activity's playlist is not the one the service holds, so playback started
	 * from another list leaves these controls in their idle state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;


			action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.jaldeZo.ostnarutooffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateText;
				AudioService.PlaybackState state;


				stateText = intent.getStringExtra("com.jaldeZo.ostnarutooffline.extra.STATE");
				intent.getIntExtra("com.jaldeZo.ostnarutooffline.extra.PLAYER_TYPE", 0);
				// A missing state extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// A new track is starting: the title comes from the service, and the seek bar
					// and current time go back to zero until position broadcasts arrive.
					case Preparing:

						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					// refreshPlaybackUi re-reads duration and position from the service and, while
					// playing, schedules progressRunnable.
					case Playing:

						refreshPlaybackUi();
						updatePlayButtons(true);
						resetBlink();

						break;
					case Paused:

						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.stop();
						}

						break;
					// onStop nulls seekBar, so it is looked up again before being reset.
					case Stopped:

						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						resetBlink();
						// The title is blanked only when it shows real text; the no-track string
						// stays. Example: after Stopped, a title 'Song A' becomes empty, while the
						// no-track text is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}

						break;
					default:
						break;
				} // switch

				// Redraws all rows after every state broadcast, the default case included, so the
				// list matches the new playback state.
				RecyclerView.Adapter adapter;

				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jaldeZo.ostnarutooffline.broadcast.POSITION_CHANGED".equals(action)) {
				/* Update seek bar position */

				if (seekBar != null) {
					int seekPosition;


					// The position is in the same units as the bar's maximum, which
					// refreshPlaybackUi sets from getDuration; a missing extra reads as 0.
					seekPosition = intent.getIntExtra("com.jaldeZo.ostnarutooffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.jaldeZo.ostnarutooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText;


				titleText = intent.getStringExtra("com.jaldeZo.ostnarutooffline.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string. When the service is stopped and
				// the title already shows real text, the new text is replaced by an empty title,
				// matching the Stopped branch above.
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							titleText = "";
						}
					}
				}
				setTitleText(titleText);
			} else if ("com.jaldeZo.ostnarutooffline.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.jaldeZo.ostnarutooffline.broadcast.ERROR".equals(action)) {
				String responseText;


				// The error text replaces the title through setTitleText, so it also becomes
				// statusText and is saved with the instance state.
				responseText = intent.getStringExtra("com.jaldeZo.ostnarutooffline.extra.ERROR_MESSAGE");
				if (responseText != null) {
					setTitleText(responseText);
				}
			}
		} // onReceive
	}

	/**
	 * Background pass over every playlist row that reconciles the cache service's records with the
	 * files on disk and, when the audio service is bound, with the current playback state. It
	 * reads the activity's playlist, audioService and audioCacheService fields from the worker
	 * thread, and returns Boolean.TRUE when any record changed so onPostExecute can redraw the
	 * list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {


		@Override
		protected final void onCancelled() {


		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean anyChanged;


			anyChanged = (Boolean) result;

			// A pass cancelled by startCacheSync or onStop skips the redraw; doInBackground always
			// returns a non-null Boolean, so the unboxing here cannot fail.
			if (!isCancelled() && anyChanged && recyclerView != null) {
				RecyclerView.Adapter adapter;

				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean anyChanged = false;


			// Without a bound cache service nothing is checked and the pass returns false.
			if (playlist != null && audioCacheService != null) {
				boolean offlineEnabled;
				boolean queueEnabled;


				// The two preferences are read once per pass, so a change made during the loop
				// takes effect on the next pass.
				offlineEnabled = CachePreferences.isOfflineEnabled();
				queueEnabled = CachePreferences.isQueueEnabled();

				if (audioService != null) {
					boolean isCurrentPlaylist;
					AudioItem currentItem;
					CacheItem cacheItem;
					CacheItem.CacheState cacheState;
					AudioItem trackItem;
					String trackUri;
					boolean isCurrentTrack;
					int playlistSize;
					int i = 0;


					// Rows of a playlist the service is not holding are compared with
					// AudioItem.empty() instead of the service's current item.
					isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					playlistSize = playlist.size();
					// isCancelled is checked before each row, so startCacheSync can stop a stale
					// pass part-way through the list.
					for (; i < playlistSize && !isCancelled(); i ++) {
						trackItem = playlist.getItem(i);
						if (trackItem != null) {
							trackUri = trackItem.uri;
							isCurrentTrack = trackItem.matches(currentItem);

							// Records not marked as downloaded skip the file, queue and
							// stale-playing checks and reach only the playback-state step below.
							if (audioCacheService.isDownloaded(trackUri)) {
								cacheItem = audioCacheService.getItem(trackUri);
								// A pinned record keeps its downloaded mark only while offline use
								// is enabled and its cache file exists. Example: filePath 'a.mp3'
								// whose getCachePath target is gone clears the mark and counts as
								// a change.
								if (cacheItem.pinned) {
									if (!offlineEnabled || audioCacheService == null
											|| cacheItem.filePath == null
											|| cacheItem.filePath.length() == 0
											|| (!(new File(audioCacheService.getCachePath(cacheItem.filePath)).exists()))) {
										audioCacheService.setDownloaded(trackUri, false);
										anyChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!offlineEnabled || audioCacheService == null
											|| cacheItem.filePath == null
											|| cacheItem.filePath.length() == 0
											|| (!(new File(audioCacheService.getCachePath(cacheItem.filePath)).exists()))) {
										audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									} else {
										audioCacheService.setDownloaded(trackUri, true);
									}

									anyChanged = true;
								}


								// A QUEUED record is handed to downloadFile only when queueing is
								// enabled and the track is downloadable and not a live stream.
								cacheState = cacheItem.state;
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && (!trackItem.mediaType.isLiveStream())) {
										audioCacheService.downloadFile(trackItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									/* Only the current track of the current playlist may stay playing/streaming */
									if ((!isCurrentPlaylist) || (!isCurrentTrack)) {
										// The stopped state counts as a change so the row is
										// redrawn.
										audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
										anyChanged = true;
									}
								}
							}

							/* Update playback status as needed */
							if (isCurrentPlaylist && isCurrentTrack) {
								// The current track's record mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and any other state
								// leaves the record untouched. This step runs for the current
								// track whether it is downloaded or not.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
									}
									anyChanged = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound only the file checks run; playback states in the
					// records are left as they are.
					int playlistSize;
					int i = 0;
					String trackUri;
					AudioItem trackItem;
					CacheItem cacheItem;


					playlistSize = playlist.size();
					for (; i < playlistSize && !isCancelled(); i ++) {
						trackItem = playlist.getItem(i);
						if (trackItem != null) {
							trackUri = trackItem.uri;
							if (audioCacheService.isDownloaded(trackUri)) {
								cacheItem = audioCacheService.getItem(trackUri);
								if (cacheItem.pinned) {
									if (!offlineEnabled || audioCacheService == null
											|| cacheItem.filePath == null
											|| cacheItem.filePath.length() == 0
											|| (!(new File(audioCacheService.getCachePath(cacheItem.filePath)).exists()))) {
										/* Local file not found. Reset cache state. */
										audioCacheService.setDownloaded(trackUri, false);
									} else {
										// A pinned record whose file is present needs no change,
										// so the row is skipped without setting anyChanged.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!offlineEnabled || audioCacheService == null
											|| cacheItem.filePath == null
											|| cacheItem.filePath.length() == 0
											|| (!(new File(audioCacheService.getCachePath(cacheItem.filePath)).exists()))) {
										/* Local file not found. Reset cache state. */
										audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									} else {
										audioCacheService.setDownloaded(trackUri, true);
									}
								} else {
									// Downloaded records that are neither pinned nor in DOWNLOADED
									// state are skipped unchanged.
									continue;
								}

								anyChanged = true;
							}
						}
					}
				}
			} else if (playlist != null) {

			}


			return Boolean.valueOf(anyChanged);
		}
	}

	/**
	 * Starts a CacheSyncTask pass over the rows when the cache service is bound. A pass still
	 * running is cancelled, since the new one covers the same records.
	 */
	private void startCacheSync() {
		if (audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}



	private static boolean restoreEnabled = true;

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog, and
	 * onPrepareDialog fills the track info views or starts the fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, answered in onActivityResult. It differs
	 * from the permission request codes 1 to 3 used for storage.
	 */
	private static final int REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Group ids of the row context menu. The item id of each entry is the row position, so
	 * onContextItemSelected switches on the group and acts on that row.
	 */
	private static final int MENUGROUP_RINGTONE = 1;
	private static final int MENUGROUP_NOTIFICATION = 2;
	private static final int MENUGROUP_ALARM = 3;
	private static final int MENUGROUP_SHARE_TRACK = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENUGROUP_DOWNLOAD = 12;
	private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENUGROUP_PLAY_TRACK = 14;
	private static final int MENUGROUP_PLAY_FROM_LIST = 15;
	private static final int MENUGROUP_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_REPLAY = 18;
	private static final int MENUGROUP_REMOVE_FROM_CACHE = 19;

	/**
	 * Keys of the instance-state bundle, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_BAD_HTML = "LastBad7Html";
	private static final String STATE_PROGRESS_ANIMATING = "StartProgressWhenActionReady";
	private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Keys in this activity's own preferences file from getPreferences. saveListPosition writes
	 * all three; refreshList reads only the list index.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";


	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentReachability reachabilityHelper = new AndromoActivity.ParentReachability();

	/**
	 * Text and scroll offset shown by the track info dialog. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and the instance-state bundle carries them
	 * across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Looked up lazily by their setters; titleView is also nulled in onStop and playTrackAt, so
	 * the next setTitleText finds the current view again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

    private SeekBar seekBar;

	private MenuItem refreshMenuItem;

	private View trackInfoView;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready; refreshList
	 * and the service connection clear it after use.
	 */
	private boolean autoStartPending;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1. Played by the service
	 * connection or refreshList, whichever finds playlist and service both present, and then reset
	 * to -1, in refreshList even when the service was already playing this list.
	 */
	private int pendingAutoPlayTrack;
	private int toolbarColor;
	int appLabelRes;
	/**
	 * Last text given to setTitleText. Several checks compare it with the no-track string to
	 * decide whether a real title is on screen, and it is saved with the instance state.
	 */
	private String statusText;
	/**
	 * True while the track info dialog is meant to be open; saved in the bundle and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * isHtmlChanged compares stream URIs with this value, and a live stream whose URI matches
	 * skips the network fetch. volatile makes a write from another thread visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Records a refresh that started before the menu existed, so onCreateOptionsMenu can start the
	 * indicator then.
	 */
	private boolean progressAnimating;
	/**
	 * refreshNeeded decides whether the refresh menu entry is kept; playlistExpandable decides
	 * whether the list goes through the playlist manager.
	 */
	private boolean refreshNeeded;
    private boolean playlistExpandable;

	/**
	 * The row whose info the progress dialog is fetching. It is set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), read in onPrepareDialog and kept in the bundle so the
	 * fetch can run again after recreation.
	 */
	AudioItem pendingTrackItem;

	/**
	 * A sound request waiting for a permission answer: the request type 1, 2 or 3 and the row
	 * index, both -1 when nothing waits.
	 */
	private int pendingRequestType;
	private int pendingItemIndex;

    /**
     * The list on screen. After the service connects it may be the very instance the service
     * plays, so changes to it reach playback too.
     */
    private Playlist playlist;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in progress is also released.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Delivers the in-process broadcasts for the three receivers registered in onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Tint for active controls and for inactive shuffle and repeat indicators; both are set by
	 * applyToolbarColor.
	 */
	private int normalColor;
	private int inactiveColor;

	/**
	 * Menu switches for the row actions and the share option; the constructor sets them all true
	 * and nothing in this class reassigns them.
	 */
	private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

	/**
	 * Flipped by the blink runnable on each tick to alternate the current-time view's visibility.
	 */
	private boolean blinkVisible;

	/**
	 * Drives the blink runnable created in the constructor; resetBlink starts it and the pause
	 * handling stops it.
	 */
	private BlinkTimer blinkTimer;
	private AudioCacheApi audioCacheApi;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast;

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * track info fetch run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType;

	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation;
    /**
     * The running cache check, if any; startCacheSync cancels it before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

	private ServiceConnection cacheServiceConnection;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop after unbinding.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;


    /**
     * The running track info fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoLoader trackInfoLoader;


	/**
	 * -1 is the "not yet set" value in several fields. appLabelRes is read in onCreate,
	 * displayRotation is read from the display in onCreate, and pendingRequestType,
	 * pendingItemIndex and pendingAutoPlayTrack mean nothing is pending.
	 */
	public Audio609710() {
		super();


		appLabelRes = -1;
		displayRotation = -1;

		pendingRequestType = -1;
		pendingItemIndex = -1;
		autoStartPending = false;
		pendingAutoPlayTrack = -1;
		playerType = PlayerType.STREAM;

		toast = null;

		// Both colours start equal; applyToolbarColor, called from onCreate and
		// onToolbarSwatchReady, replaces them.
		normalColor = -536870913;
		inactiveColor = -536870913;

		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;

		blinkVisible = false;


		// Each tick flips the current-time view between visible and invisible; the tick interval
		// is set inside BlinkTimer.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {


				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = ! blinkVisible;
				}
			}
		});

		// The cache service is usable only after this callback, which is why the first cache check
		// is started here rather than in onCreate.
		cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

                // The service object is taken from the binder's serviceRef, so the binder must be
                // a ServiceBinder or the cast throws.
                audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
                audioCacheBound = true;

                // Selects the shared cache data file and preloads this screen's own file before
                // any row is checked.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Audio609710_cache.dat");

                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                audioCacheBound = false;
                audioCacheApi = null;
            }
        };

		// Reconciles the activity's list with the one the bound service holds and then runs any
		// pending auto-play.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {


				audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
				serviceBound = true;

				/* Do this after updating audioService so isPlayingPlaylist() returns valid data */
				refreshPlaybackUi();

				/* update play/pause button */
				if (audioService != null && isPlayingPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}

				// When the service already has a non-empty list that isSameAs reports equal, the
				// activity adopts the service's instance so both share one object; when the
				// service has no list or an empty one, the activity's list is handed over. A
				// service holding some other list is left alone.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist;


					servicePlaylist = audioService.getPlaylist();


					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							/* Use the playlist instance the service is playing. */
							playlist = servicePlaylist;

							// startIndex 0 and autoStart false keep these hand-overs from starting
							// playback by themselves.
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter;


							adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						/* Activity has preloaded playlist. Send it to service. */
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}

					// A requested track takes precedence over the plain auto-start of track 0;
					// both flags are cleared after one attempt.
					if (pendingAutoPlayTrack >= 0) {
						playTrackAt(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoStartPending = false;
					} else if (autoStartPending) {
						/* Auto play first track */
						playTrackAt(0);

						autoStartPending = false;
					}
				}

				// Icons follow the saved modes, since the service's list may have been adopted
				// above.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());


			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the bound flag drops; audioService keeps its old reference.
				serviceBound = false;
			}
		};
	}

	/**
	 * Builds the share text for one track. Example: title 'Song', album 'Best', artist 'Band' and
	 * no detail give 'Song (Best, Band)', and with no album 'Song (Band)'. When the item includes
	 * its URI it is appended after a space. With no title the URI alone is used, and a null item
	 * or empty URI leaves an empty name inside the listening_to format.
	 */
	private String buildListeningText(AudioItem item) {
		String resourceFormat;
		String resourceTitle = "";
		String resourceDetail;
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasResourceDetail;

		if (item != null) {
			String title;


			title = item.title;
			if (title != null && title.length() > 0) {
				String resourceAlbum;
				String resourceArtist;


				resourceAlbum = item.album;
				resourceArtist = item.artist;
				resourceDetail = item.detail;

				hasAlbum = (resourceAlbum != null && resourceAlbum.length() > 0);
				hasArtist = (resourceArtist != null && resourceArtist.length() > 0);
				hasResourceDetail = (resourceDetail != null && resourceDetail.length() > 0);

				if (hasAlbum || hasArtist || hasResourceDetail) {
					resourceFormat = title + " (";
					if (hasAlbum) {
						resourceFormat = resourceFormat + resourceAlbum;
						if (hasArtist) {
							resourceFormat = resourceFormat + ", " + resourceArtist;
						}
						if (hasResourceDetail) {
							resourceFormat = resourceFormat + ", " + resourceDetail;
						}
					} else if (hasArtist) {
						resourceFormat = resourceFormat + resourceArtist;
						if (hasResourceDetail) {
							resourceFormat = resourceFormat + ", " + resourceDetail;
						}
					} else if (hasResourceDetail) {
						resourceFormat = resourceFormat + resourceDetail;
					}
					title = resourceFormat + ")";
				}
				if (item.includesUri()) {
					resourceTitle = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					resourceTitle = title;
				}
			} else {
				String uri;


				/* No track info text. */
				uri = item.uri;
				if (uri != null && uri.length() > 0) {
					resourceTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, resourceTitle);
	}

	/**
	 * Entry point for setting a sound once write-settings access is settled. The type and row are
	 * stored first because the permission answer arrives later in onRequestPermissionsResult,
	 * which needs both.
	 */
	private void requestStorageAndSetSound(int type, final int index) {


		pendingRequestType = type;
		pendingItemIndex = index;

		/* Check permission to write to external storage */
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			/* Permission is not granted */
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


				// After an earlier refusal the reason is shown first; OK requests the permission
				// with the stored type as request code, so the answer comes back as code 1, 2 or
				// 3.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {


								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio609710.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel, any other button and a dismissed dialog all drop
										// the pending request.
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
									default:
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {


								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}


		} else {
			/* Permission has already been granted; request type 3 maps to TYPE_ALARM */


			switch (type) {
				// The sound types passed on are the three RingtoneManager types, the only values
				// getSoundTypeLabel accepts. Request type 3 must become TYPE_ALARM, or that call throws.
				case 1:
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The sound was set synchronously, so the pending request is cleared at once.
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load Audio609710_playlist.json with maxAgeMS as its age limit;
	 * the answer is a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMS) {


		Intent intent = new Intent("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.action.LOAD", /* data: */ null, this, Audio609710_PlaylistManager.class);
		intent.putExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.FILENAME", "Audio609710_playlist.json");
		intent.putExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/** Drops the finished fetch and its item, as showTrackInfo does first. */
	void clearTrackInfo() {
		trackInfoLoader = null;
		pendingTrackItem = null;
	}

	/** A new result opens the dialog at its top; onPrepareDialog fills the views from the fields. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Receives a fetch result, possibly off the UI thread, and posts the dialog work to handler.
	 * The loader and pending item are dropped first, so the progress dialog's cancel handler no
	 * longer finds a fetch to cancel.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult results) {


		trackInfoLoader = null;
		pendingTrackItem = null;

		if (handler != null) {


			handler.post(
				new Runnable() {
					@Override
					public final void run() {

						removeDialog(DIALOG_GETTING_TRACK_INFO);

						if (results != null && results != DownloadResult.empty()) {
							/* Stream track info. */
							String separator;


							separator = System.getProperty("line.separator");

							// Example: item title 'Radio' with stream title 'Live set' becomes
							// 'Radio', two line separators, then 'Live set'; an empty stream title
							// leaves just 'Radio'.
							if (results.getStreamTitle().length() > 0) {
								trackInfoTitle = item.title + separator + separator + results.getStreamTitle();
							} else {
								trackInfoTitle = item.title;
							}
							// The stream status block has five lines: online or offline from
							// streamStatus, then current and unique listeners, peak listeners,
							// maximum listeners and bitrate.
							trackInfoShoutcast = getString(results.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
									+ separator
									+ getString(R.string.metadata_current_listeners, Integer.valueOf(results.currentListeners), Integer.valueOf(results.uniqueListeners)) + separator
									+ getString(R.string.metadata_peak_listeners, Integer.valueOf(results.peakListeners)) + separator
									+ getString(R.string.metadata_max_listeners, Integer.valueOf(results.maxListeners)) + separator
									+ getString(R.string.metadata_bitrate, Integer.valueOf(results.bitrate));
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}

						// Artist, album and year are emptied so onPrepareDialog hides their rows;
						// the description comes from the item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;

						// showDialog reuses the managed dialog once created, and onPrepareDialog
						// fills it from the fields set above.
						showDialog(DIALOG_TRACK_INFO);

						isHtmlChanged(item.uri);
					}
				});
		}
	}

	/**
	 * SEQUENTIAL is drawn in inactiveColor and SHUFFLE in normalColor. Any other value gets the
	 * sequential look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator;


		indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {


			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list, the service's list and the saved preferences,
	 * then updates the icon and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String modeToast) {


		if (playlist != null) {


			playlist.shuffleMode = newMode;

			// Switching shuffle on draws a new order for the activity's list.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}

		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {


			servicePlaylist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no activity list or
				// hasSameOrder reports a different order from the activity's.
				if (playlist == null || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.reshuffle();
				}
			}

		}

		updateShuffleIcon(newMode);

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getAudioPrefs();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {


				// Stored under PLAYLIST_MODE, the key getShuffleMode reads, so the choice outlives
				// the activity; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", newMode.name());

				editor.commit();
			}
		}

		if (modeToast != null && modeToast.length() > 0) {
			showToast(modeToast);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator;


		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {


			// OFF is drawn in inactiveColor. ONE_TRACK and ALL_TRACKS use normalColor, and ONE_TRACK
			// also swaps to the repeat-one icon.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same pattern for repeat: the service gets the mode through its own setter, then the
	 * activity's list, the icon and REPEAT_MODE in preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String modeToast) {


		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getAudioPrefs();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {


				editor.putString("REPEAT_MODE", newMode.name());

				editor.commit();
			}
		}

		if (modeToast != null && modeToast.length() > 0) {
			showToast(modeToast);
		}
	}

	/**
	 * The same listener receives both buttons, so callers switch on the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, buttonHandler)
				.setNegativeButton(android.R.string.cancel, buttonHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/* Shows the pause button while this activity's playlist is playing, otherwise the play button. */
	private void updatePlayButtons(boolean playing) {
		boolean hidePlay;


		// Pause shows only when the service plays and that playback is this activity's list;
		// playback of another list keeps Play visible.
		hidePlay = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {


			if (hidePlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {


			if (hidePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True when the URI is non-null and differs from lastBadHtml. Example: lastBadHtml holding uri
	 * A and fromUri holding uri B gives true; the same URI or null gives false.
	 */
	private boolean isHtmlChanged(String fromUri) {
		return fromUri != null && !fromUri.equals(lastBadHtml);
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system screen for this package with
	 * REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION, and onActivityResult continues with
	 * requestStorageAndSetSound when access was granted; every other answer clears the pending
	 * request.
	 */
	private void requestWriteSettingsAndSetSound(int type, final int index) {


		pendingRequestType = type;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {


					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:


							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.jaldeZo.ostnarutooffline"));

							startActivityForResult(intent, REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {


					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {


				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int color) {
		int toolbarTheme;

		// -1 means no colour was supplied. normalColor then comes from the toolbar theme, and it
		// keeps its old value when the theme attribute is missing. inactiveColor is derived from
		// normalColor whenever a toolbar theme exists, and otherwise equals it.
		if (color == -1) {
			toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getBaseColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				normalColor = color;
			}
		} else {

			normalColor = color;
		}
		inactiveColor = normalColor;

		toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
		}

		// The transport buttons, title and time texts all take normalColor.
		ImageView playButtonView;

		playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {


			playButtonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonView;

		pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {


			pauseButtonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView;

		trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {


			trackTitleView.setTextColor(normalColor);
		}

		TextView timeCurrentView;

		timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {


			timeCurrentView.setTextColor(normalColor);
		}

		ImageView previousButton;

		previousButton = (ImageView) findViewById(R.id.prev);
		if (previousButton != null) {


			previousButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton;

		nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {


			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicator;
		// The indicators get inactiveColor here; updateShuffleIcon and updateRepeatIcon recolour
		// them per mode later.
		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {


			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {


			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView;

		timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {


			timeTotalView.setTextColor(normalColor);
		}
	}

    /**
     * ringtoneType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. External
     * storage must be mounted, and live streams are refused.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        String state;


        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.mediaType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent;


						// The service gets the item, the playlist folder and the RingtoneManager
						// type, and reports back with broadcasts that SetRingtoneReceiver
						// receives.
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jaldeZo.ostnarutooffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.jaldeZo.ostnarutooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.jaldeZo.ostnarutooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);


						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else {


            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {


			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Plays one row through the service. The list's current index is set first, even when the
	 * adapter rejects the index; playback starts only when the adapter returns an item at that
	 * position and the service is bound.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {


			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter;

		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null) {
			if (audioService != null) {


				// The whole list goes to the service before the play intent, so TRACK_INDEX
				// indexes the list just sent.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), /* data: */ null, this, audioService.getClass());
				intent.putExtra("com.jaldeZo.ostnarutooffline.extra.TRACK_INDEX", index);
				startService(intent);
				// titleView is dropped so the next setTitleText looks the view up again.
				titleView = null;

				// When no connection exists yet, the same play intent is used to bind; the
				// connection callback then refreshes the controls.
				if (! serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {


			currentTimeView.setText(timeText);
		}
	}

    /**
     * Returns 'audio_event'.
     */
    private static String getAnalyticsEventName() {
        String eventName;


        eventName = "Audio".toLowerCase();
        eventName += "_event";

        return eventName;
    }

	/**
	 * Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other
	 * value, including request type 3, throws.
	 */
	private String getSoundTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setTitleText(String titleToSet) {
		// statusText is kept even when the view is missing, so the text survives into
		// onSaveInstanceState.
		statusText = titleToSet;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {


			titleView.setText(titleToSet);
		}
	}

	/**
	 * Rebuilds the list from the four resource arrays in the playlist manager service. A list
	 * built from this screen's id, modes and owner class is placed in the manager's static slot
	 * first, the service is told to save after expanding, and the refresh indicator runs until
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {


		Intent intent = new Intent("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.action.EXPAND", /* data: */ null, getApplicationContext(),
				Audio609710_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.id = "Audio609710/playlist_1050024_886996_609710";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio609710_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609710_track_files);
		intent.putExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609710_track_titles);
		intent.putExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609710_track_descriptions);
		intent.putExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609710_track_types);
		intent.putExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.FILENAME", "Audio609710_playlist.json");
		intent.putExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/* Hands a newly loaded playlist to the service, keeping the service's current track where possible. */
	private void applyServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist;
			AudioItem currentItem;


			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				int newIndex;


				Playlist.resetLoader();

				// Both receiver branches assign the new list to playlist before calling this, so
				// matchesContent is checked against newPlaylist itself. When the contents match,
				// only the player state is copied. Otherwise a service list that isSameAs rejects
				// stops the method before the hand-over, and an accepted one has its current track
				// looked up in the new list.
				if (!servicePlaylist.matchesContent(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					newIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only while it still points at the item being
					// played; otherwise the item is searched by value and then by URI. Example:
					// the service at index 3 plays track X and the new list has X at 5, so 5
					// becomes the current index.
					if (newIndex == -1
							|| (!AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
						/* Not selected or selected item has changed - try to find using current item */
						currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOfItem(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						/* Current item exists in new playlist. Preserve it. */
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// The new list takes over the service's playback state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Shows playlist in the recycler view, creating the adapter on the first call. It also starts
	 * a cache check, scrolls to the saved row and handles any pending auto-play.
	 */
	private void refreshList() {


		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio609710));
		} else {
			PlaylistAdapter adapter;

			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {


				adapter.setPlaylist(playlist);
			}
		}

		// The rows of the list shown now get their cache records checked.
		startCacheSync();

		/* Restore old position */
		SharedPreferences preferences;

		preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex;


			// Row 0 when no position was saved.
			listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null) {


				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Needs both playlist and a bound service; otherwise the auto-play fields stay for the
		// service connection to use.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean isCurrentPlaylist;


				isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// A track starts only when the service reports isStopped or is paused on some other
				// playlist, so a pause on this playlist is not overridden.
				if (audioService.isStopped() || (audioService.isPaused() && (!isCurrentPlaylist))) {
					playTrackAt(pendingAutoPlayTrack);
				}

				// The requested track is cleared even when playback was not started, so it is
				// attempted only once.
				pendingAutoPlayTrack = -1;
			} else if (autoStartPending) {
				boolean isCurrentPlaylist;


				isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && (!isCurrentPlaylist))) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoStartPending = false;
		}
	}

    /**
     * A named preferences file shared by getRepeatMode, getShuffleMode and their setters; it is
     * separate from the getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {


        return getSharedPreferences("com.jaldeZo.ostnarutooffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF when none is stored; valueOf throws on a name that is not a
     * RepeatMode constant. The playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode;


        prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        } else {


            return mode;
        }
    }

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode;


        prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {


            return mode;
        }
    }

    /**
     * Saves the first fully visible row, the list's player state and its current index. Example:
     * with rows 4 to 9 fully visible, 4 is stored; when no row is fully visible, NO_POSITION
     * becomes 0.
     */
    private void saveListPosition() {
		int firstVisible;

		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs;

			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {


				SharedPreferences.Editor editor;

				editor = prefs.edit();
				if (editor != null) {



					editor.putInt(PREF_LIST_INDEX, firstVisible);
					if (playlist != null) {


						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

    /**
     * Whether the bound service holds this activity's list; most control updates depend on it.
     */
    private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {


		// From API level M, writing system settings needs the separate user grant; earlier
		// versions are treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);
		} else {

			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephony;


		telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Before onCreateOptionsMenu has set refreshMenuItem, the request is only remembered in
     * progressAnimating, and menu creation starts the indicator.
     */
    private void startRefreshAnimation() {


        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressAnimating = false;
        } else {

            progressAnimating = true;
        }
    }

    private void stopRefreshAnimation() {


        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAnimating = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. Only when this activity's
     * list is the one the service holds does the bar get enabled and live values; otherwise
     * everything shows zero and the no-track title.
     */
    private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				/* May not be if playing a different playlist (i.e. a different activity). */
				this.seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					String timeText;
                	int totalTimeMS;
					int currentPosition;


                    // The bar's maximum is the duration, so progress values are positions in the
                    // same units.
                    this.seekBar.setMax(audioService.getDuration());

                    // The service title replaces the current one only when none is shown or it is
                    // the no-track text, so an error or blank title set by a receiver stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					/* Current play time */
					currentPosition = audioService.getPosition();
					// -1 from getPosition means no position and is shown as 0:00.
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					/* Total time */
					totalTimeMS = audioService.getDuration();
					timeText = totalTimeMS != -1 ? TimeFormatter.format(totalTimeMS) : "0:00";
               		setTotalTimeText(timeText);

					// progressRunnable keeps the bar moving once a second while playing.
					if (audioService.isPlaying()) {


						this.seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {


					this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                        // Only user drags seek; setProgress calls from this class also reach this
                        // listener, with fromUser false.
                        if (fromUser) {
                            /* User has dragged the handle. */


                            if (audioService != null) {
								// A drag seeks only this screen's playback; the time text updates
								// either way.
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {


                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {


                    }
                });

				updatePlayButtons(audioService.isPlaying());
			} else {
				// Idle state: no live values, the no-track title, and a redrawn list.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter;

				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Puts playlist into the manager's static slot and asks the service to save it to the file
     * loadPlaylist reads.
     */
    private void savePlaylist() {


        Intent intent = new Intent("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.action.SAVE", /* data: */ null, this, Audio609710_PlaylistManager.class);
        intent.putExtra("com.jaldeZo.ostnarutooffline.PlaylistManager.extra.FILENAME", "Audio609710_playlist.json");

        Audio609710_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Restarts the blink and makes the time visible, so the blink begins from a shown value.
	 */
	void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {


			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int position) {


		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {

			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {


		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item;

			item = playlist.getItem(position);
			if (item != null) {


				contextMenu.setHeaderTitle(item.title);
				// The item id carries the row, so onContextItemSelected knows which track each
				// entry applies to.
				contextMenu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {


				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony as well as its switch.
			if (ringtoneEnabled && hasTelephony()) {

				contextMenu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {

				contextMenu.add(MENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {

				contextMenu.add(MENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {

				contextMenu.add(MENUGROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}

			// Each of these is offered only when its handler in onContextItemSelected would act.
			if (item != null) {
				boolean isCurrentTrack;

				if (item.isDownloadable() && (!item.mediaType.isLiveStream())) {
					contextMenu.add(MENUGROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(MENUGROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
				if (audioCacheService != null) {
					CacheItem.CacheState cacheState;

					// cancelDownload acts on a queued or downloading record, deleteCache on a
					// downloaded one.
					cacheState = audioCacheService.getItem(item.uri).state;
					if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
						contextMenu.add(MENUGROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					if (audioCacheService.hasCache(item.uri)) {
						contextMenu.add(MENUGROUP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
					}
				}

				// Pause, stop and replay act on the service's current track of this list. That
				// track gets Play while it does not play; every other row gets Play from here.
				isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position);
				if (isCurrentTrack) {
					if (audioService.isPlaying()) {
						contextMenu.add(MENUGROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					} else {
						contextMenu.add(MENUGROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
					}
					if (!audioService.isStopped()) {
						contextMenu.add(MENUGROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					contextMenu.add(MENUGROUP_REPLAY, position, 0, R.string.audio_context_menu_replay);
				} else {
					contextMenu.add(MENUGROUP_PLAY_FROM_LIST, position, 0, R.string.audio_context_menu_play_from_list);
				}
			}
		}
    }

	@Override
    protected String getActivityTitleForAnalytics() {


        return getString(R.string.Audio609710_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {


		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {


        // Class names of parent screens, from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {


        return false;
    }

    @Override
    protected boolean isParentReachable() {


        // Delegated to the shared static helper.
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {


        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {



		switch (requestCode) {
			case REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {


						/* requestStorageAndSetSound() will clear the pending variables. */
						requestStorageAndSetSound(pendingRequestType, pendingItemIndex);
					}
				} else {


					// Write-settings access is still missing, so the pending sound request is
					// dropped.
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {


        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {


        if (view != null) {
            int id;


            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;


                    // The play button hands the current list to the service and plays its current
                    // index, 0 when there is no list.
                    audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), /* data: */ null, this, audioService.getClass());
					intent.putExtra("com.jaldeZo.ostnarutooffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent;


					intent = new Intent(audioService.getPauseAction(), /* data: */ null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent;


					intent = new Intent(audioService.getStopAction(), /* data: */ null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With this list playing, the service moves to the previous track; otherwise only
				// the list's own selection moves back and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent intent;


					intent = new Intent(audioService.getPrevAction(), /* data: */ null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {


					playlist.previous();

					RecyclerView.Adapter adapter;

					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {


					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent;


					intent = new Intent(audioService.getNextAction(), /* data: */ null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {


					// Same as previous, moving forward with AdvanceReason.MANUAL.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter;

					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {


					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {


					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {


					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode oldRepeatMode;

				oldRepeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
				// toast.
				switch (oldRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {


		// The item id is the row position set in onCreateTrackContextMenu.
		final int menuItemIndex = menuItem.getItemId();
		if (menuItemIndex != RecyclerView.NO_POSITION) {
			switch (menuItem.getGroupId()) {
				// Sound entries first need write-settings access, then storage permission; request
				// types 1, 2 and 3 stand for ringtone, notification and alarm.
				case MENUGROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(1, menuItemIndex);
						} else {
							requestWriteSettingsAndSetSound(1, menuItemIndex);
						}
						return true;
					}
					break;
				case MENUGROUP_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(2, menuItemIndex);
						} else {
							requestWriteSettingsAndSetSound(2, menuItemIndex);
						}
						return true;
					}
					break;
				case MENUGROUP_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(3, menuItemIndex);
						} else {
							requestWriteSettingsAndSetSound(3, menuItemIndex);
						}
						return true;
					}
					break;
				// Shares the row's listening text; when it comes out empty the app name is used
				// instead.
				case MENUGROUP_SHARE_TRACK:
					if (shareEnabled) {
						AudioItem item;
						String listeningText;
						Intent intent = null;


						if (playlist != null) {
							item = playlist.getItem(menuItemIndex);
							if (item != null) {


								listeningText = buildListeningText(item);
								if (listeningText.length() == 0) {


									listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {


								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {


							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {


							startActivity(intent);
							return true;
						}
					}
					break;
				// Stores the row and opens the progress dialog; onPrepareDialog then starts the
				// fetch.
				case MENUGROUP_TRACK_INFO:
					if (playlist != null) {


						AudioItem item;

						item = playlist.getItem(menuItemIndex);
						if (item != null) {
							item.mediaType.isLiveStream();

							pendingTrackItem = item;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Starts a download that plays the track once it is under way. The play intent
				// names the row, the player type, the playlist id, the manager's action prefix,
				// the title and a PendingIntent that loads the saved playlist file, and it is
				// wrapped in its own PendingIntent.
				case MENUGROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {


						AudioItem item;

						item = playlist.getItem(menuItemIndex);
						if (item != null && item.isDownloadable() && (!item.mediaType.isLiveStream())) {
							int autoplayRequestCode;
							String title;
							Intent playIntent;
							Intent loadIntent;
							PendingIntent autoplayIntent;


							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// two downloads with otherwise equal intents do not share one
							// PendingIntent.
							autoplayRequestCode = IdGenerator.next();
							title = item.title;

							/* Played once the download is under way */
							playIntent = new Intent("com.jaldeZo.ostnarutooffline.audio.action.PLAY", /* data: */ null, this, AudioService.class);
							playIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.TRACK_INDEX", menuItemIndex);
							playIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYER_TYPE", 0);

							if (playlist != null) {


								playIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYLIST_MANAGER_PREFIX", Audio609710_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.TITLE", title);
							}
							loadIntent = Audio609710_PlaylistManager.createLoadIntent(this, "Audio609710_playlist.json");
							playIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

							// A bound cache service starts the download directly; otherwise a
							// DOWNLOAD intent carries the URI, the autoplay flag and the
							// PendingIntent.
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
								} else {


									Intent intent;

									intent = new Intent("com.sampledev.ostnarutooffline.AudioCache.action.DOWNLOAD", /* data: */ null,
											getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", item.uri);
									intent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", true);

									intent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();

								return true;
							}

							// No PendingIntent could be made: the user is told, and the selection
							// still counts as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				// Plain download: directly through a bound cache service, otherwise by a DOWNLOAD
				// intent with autoplay false.
				case MENUGROUP_DOWNLOAD: {
					if (playlist != null) {


						AudioItem item;

						item = playlist.getItem(menuItemIndex);
						if (item != null && item.isDownloadable() && (!item.mediaType.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.uri);
								return true;
							}

							Intent intent;

							intent = new Intent("com.sampledev.ostnarutooffline.AudioCache.action.DOWNLOAD", /* data: */ null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", item.uri);
							intent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", false);

							startService(intent);
							return true;
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it the case breaks to the
				// handled return below.
				case MENUGROUP_CANCEL_DOWNLOAD: {
					if (playlist != null && audioCacheService != null) {


						AudioItem item;

						item = playlist.getItem(menuItemIndex);
						if (item != null) {


							audioCacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;
				}
				case MENUGROUP_PLAY_TRACK:
				case MENUGROUP_PLAY_FROM_LIST:


					playTrackAt(menuItemIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					return true;
				case MENUGROUP_PAUSE: {
					// The conditions are checked again, since the service may have moved on after
					// the menu was built.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(menuItemIndex)) {
						Intent intent;


						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(), /* data: */ null, this, audioService.getClass());

						startService(intent);

						return true;
					}
					break;
				}
				case MENUGROUP_STOP: {
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(menuItemIndex)) {
						Intent intent;


						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(), /* data: */ null, this, audioService.getClass());

						startService(intent);

						return true;
					}
					break;
				}
				// Replay on the current track seeks to 0 and resets the stored progress; on any
				// other row it only resets the stored progress, which needs the cache service.
				case MENUGROUP_REPLAY: {
					if (audioService != null && playlist != null) {
						boolean invalidate = false;


						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(menuItemIndex)) {


							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							}
							invalidate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							invalidate = true;
						}
						if (invalidate) {
							RecyclerView.Adapter adapter;

							adapter = recyclerView.getAdapter();
							if (adapter != null) {


								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case MENUGROUP_REMOVE_FROM_CACHE: {
					if (playlist != null) {


						AudioItem item;

						item = playlist.getItem(menuItemIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item.uri);
								return true;
							}

							Intent intent;

							intent = new Intent("com.sampledev.ostnarutooffline.AudioCache.action.DELETE", /* data: */ null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", item.uri);
							startService(intent);
							return true;
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(menuItem);
			} // case

			// Each recognised group ends here or in an earlier return, so it reports handled even
			// when its action did not run.
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Builds the screen, restores saved state and decides where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio609710_activity_title);

		ViewStub musicControlsStub;

		musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ids from the inflated layout, which the findViewById calls below
			// rely on.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {


				musicControlsStub.setVisibility(View.GONE);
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

		ImageButton previousButton;

		previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {

			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton;

		nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {

			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton;

		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {

			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton;

		repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {

			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean retained;



		retained = false;

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getAppLabelRes(this);
		}

    	// A bundle means the activity was recreated: the dialog state, title, refresh flags and
    	// expandable flag come back from it.
    	if (savedInstanceState != null) {
			retained = savedInstanceState.getBoolean(STATE_TRACK_INFO);
			showingTrackInfo = retained;


			lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {


				// A fetch that was running counts as retained track info.
				retained = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			progressAnimating = savedInstanceState.getBoolean(STATE_PROGRESS_ANIMATING);

			refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);

			playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
		}

    	Intent intent;

		intent = getIntent();
		if (intent != null) {

			// The AutoPlayTrack extra picks a row to play once the list and service are ready; -1
			// means none.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;

		// When the manager is not already loading, an expandable list is loaded from file and a
		// fixed one is built at once from the resource arrays; while the manager is busy, its
		// broadcast delivers the list later.
		if (!Audio609710_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio609710_track_types, R.array.Audio609710_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				/* Maximum age of the saved list: one day, or 0 while track info is being restored */
				loadPlaylist(!showingTrackInfo && !retained ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder;
				Playlist.PlaylistExpander loadedBuilder;


				builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio609710/playlist_1050024_886996_609710";
				loadedBuilder = builder.loadFromResources(this, R.array.Audio609710_track_files,
						R.array.Audio609710_track_titles,
						R.array.Audio609710_track_descriptions,
						R.array.Audio609710_track_types);
				loadedBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				// A fixed list needs no manager service, so the adapter is filled right away.
				playlist = loadedBuilder.build();
				refreshList();
			}
		} else {
			// Without saved state the expandable flag is worked out again, and refresh is offered
			// only for expandable lists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio609710_track_types, R.array.Audio609710_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion already running gets its refresh indicator back.
			if (Audio609710_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display;

		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {


			displayRotation = display.getRotation();
		}

		// -1 takes the colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the two managed dialogs once; later showings go through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {


		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:

				// trackInfoView is kept for onPrepareDialog and for reading the scroll offset in
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, /* root: */ null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {


								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {


								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:


				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {


						// Cancelling the progress dialog cancels a running fetch and drops its
						// item and the dialog.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:


				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Keeps the share action always visible when enabled, and keeps the refresh action only when
	 * refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater;


		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem;

			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {


				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {


			menu.removeItem(R.id.share);
		}

    	if (refreshNeeded) {

			// refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation expand and
			// collapse; a request made before this point is replayed here.
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                startRefreshAnimation();
            }
        } else {


            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();


		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {


		// A running fetch is cancelled and the service reference dropped before the activity goes
		// away.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;


		switch (menuItem.getItemId()) {
			// The current-track entry always answers with the no_current_track toast.
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position, then rebuilds the list from resources.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				String shareText = "";


				// Share text comes from the service's current track when one exists: listening_to
				// with the now-playing text, then the URI when the item includes it. Otherwise the
				// list's current item is used, and the app name is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText;
					AudioItem item;


					nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && (!nowPlayingText.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					item = audioService.getCurrentItem();
					if (item != null && item.includesUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					shareText = buildListeningText(playlist.getCurrentItem());
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:

				// The repeat entries act only when a list exists; otherwise the item goes to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, /* toast: */ null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, /* toast: */ null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, /* toast: */ null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, /* toast: */ null);
				// handled stays false for both shuffle entries, so after the mode is set the item
				// is also passed to super.onOptionsItemSelected.
				handled = false;
				break;

			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, /* toast: */ null);
				handled = false;
				break;

			case R.id.stop: {

				if (audioService != null) {


					Intent intent;

					intent = new Intent(audioService.getStopAction(), /* data: */ null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}

		if (! handled) {


			if (super.onOptionsItemSelected(menuItem)) {

				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();




		// The scroll position and playback index are saved each time the screen leaves the
		// foreground.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog from the fields, or starts the fetch behind the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);



		switch (id) {
			case DIALOG_TRACK_INFO:


				if (showingTrackInfo && trackInfoView != null) {


					TextView titleText;

					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String titleTextValue;


						titleTextValue = trackInfoTitle;
						if (titleTextValue == null || (titleTextValue.length() <= 0)) {


                            titleTextValue = getString(R.string.track_has_no_title);
						}


						titleText.setText(titleTextValue);
                    }

					TextView textView;

					View artistLayoutItem = trackInfoView.findViewById(R.id.artist_heading);

					View artistLine = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream status, description)
					// shows its heading, divider and text only when its field is non-empty, and
					// hides all three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

						if (artistLayoutItem != null) {
							artistLayoutItem.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {


							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {


						if (artistLayoutItem != null) {
							artistLayoutItem.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumLine;

					View albumLayoutItem = trackInfoView.findViewById(R.id.album_heading);

					albumLine = trackInfoView.findViewById(R.id.album_line);

					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

						if (albumLayoutItem != null) {
							albumLayoutItem.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {


							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {


						if (albumLayoutItem != null) {
							albumLayoutItem.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearLine;

					View yearLayoutItem = trackInfoView.findViewById(R.id.year_heading);

					yearLine = trackInfoView.findViewById(R.id.year_line);

					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {

						if (yearLayoutItem != null) {
							yearLayoutItem.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {


							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {


						if (yearLayoutItem != null) {
							yearLayoutItem.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View statusLine;

					View statusLayoutItem = trackInfoView.findViewById(R.id.shoutcast_heading);

					statusLine = trackInfoView.findViewById(R.id.shoutcast_line);

					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

						if (statusLayoutItem != null) {
							statusLayoutItem.setVisibility(View.VISIBLE);
						}
						if (statusLine != null) {
							statusLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {


							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {


						if (statusLayoutItem != null) {
							statusLayoutItem.setVisibility(View.GONE);
						}
						if (statusLine != null) {
							statusLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading;

					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);

					View descriptionLine;

					descriptionLine = trackInfoView.findViewById(R.id.description_line);

					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {


							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll offset is applied in a posted runnable, so it applies to
							// the text after layout.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

							break;
						}
					} else {


						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;

			case DIALOG_GETTING_TRACK_INFO:


				AudioItem item;

				item = pendingTrackItem;
				if (item != null) {
					// Live streams are fetched from the network unless the URI matches
					// lastBadHtml, in which case the dialog shows at once with no stream data.
					if (item.mediaType.isLiveStream()) {
						if (isHtmlChanged(item.uri)) {
							ItemFetchTask fetchTask;


							fetchTask = new ItemFetchTask(new TrackDownloadListener(this, item));
							trackInfoLoader = fetchTask;

							fetchTask.execute(new String[]{item.uri});
						} else {
							/* Display immediately. */


							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						TrackInfoResultHandler trackInfoHandler;


						trackInfoHandler = new TrackInfoResultHandler(this, item);

						// Asset tracks are read from the app's assets, with the playlist folder as
						// prefix. Example: folder 'music' and uri 'a.mp3' open 'music/a.mp3'; a
						// null or empty folder uses the uri alone.
						if (item.isAsset()) {
							AssetMetadataLoader assetLoader;


							assetLoader = new AssetMetadataLoader(trackInfoHandler);
							trackInfoLoader = assetLoader;

							try {
								String fileName;
								String folder;



								fileName = item.uri;

								folder = playlist.folder;
								if (folder != null && (!"".equals(folder))) {
									fileName = folder + "/" + fileName;
								}
								assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException ex) {

								// A missing asset drops the fetch and posts ResetTrackRunnable
								// instead of showing info.
								ex.printStackTrace();

								trackInfoLoader = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new ResetTrackRunnable(this, item));
								}
							}

						} else {
							MetadataFetchTask metadataTask;


							// Other tracks have their metadata fetched from the URI.
							metadataTask = new MetadataFetchTask(trackInfoHandler);
							trackInfoLoader = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					// With no item to fetch, an error runnable is posted instead.
					handler.post(new TrackInfoErrorRunnable(this));
				}

				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {


		MenuItem subMenuItem;
		MenuItem subItem;


		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {


			SubMenu subMenu;

			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {


				switch (getShuffleMode()) {
					case SEQUENTIAL:
						subItem = subMenu.findItem(R.id.shuffle_mode_off);
						if (subItem != null) {
							subItem.setChecked(true);
						}
						break;
					default:
						subItem = subMenu.findItem(R.id.shuffle_mode_on);
						if (subItem != null) {
							subItem.setChecked(true);
						}
						break;
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {


			SubMenu subMenu;

			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int checkedMenuId;

				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedMenuId = R.id.repeat_mode_all;
						break;
					default:
						checkedMenuId = R.id.repeat_mode_off;
						break;
				}
				subItem = subMenu.findItem(checkedMenuId);
				if (subItem != null) {


					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {


		// Codes 1, 2 and 3 are the request types sent by requestStorageAndSetSound, and 3 becomes
		// TYPE_ALARM. An empty result array means the request was cancelled, and nothing is set.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				// Other request codes go to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		} // switch

		// Every answer ends the pending request, granted or not.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable lists are refreshed here: an EXPANDED status expands again, a SAVED status
	 * reloads the file with a one-day limit, and any other status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();


    	if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus playlistStatus;

			playlistStatus = Audio609710_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {


				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {


				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);


		// A running fetch's item is stored so the progress dialog can fetch it again after
		// recreation.
		if (pendingTrackItem != null) {


			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		state.putString(STATE_BAD_HTML, lastBadHtml);

		state.putBoolean(STATE_TRACK_INFO, showingTrackInfo);

		// The live scroll offset is saved only while the dialog shows; otherwise no offset is
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView;

			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(STATE_PROGRESS_ANIMATING, progressAnimating);

		state.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);

		state.putBoolean(STATE_EXPANDABLE, playlistExpandable);

		state.putString(STATE_STATUS_TEXT, statusText);
	}

    /**
     * Binds both services, registers the three receivers and redraws the controls; onStop undoes
     * each step.
     */
    @Override
	protected void onStart() {
		super.onStart();


		playerType = PodcastPreferences.getPlayerType(this);

		Intent intent;


		/* Bind to service so we can receive status updates even backgrounded. */
		if (!serviceBound && !serviceBinding) {
			// Marked before binding so a second onStart does not bind again while the first bind
			// is pending.
			serviceBinding = true;

			intent = new Intent("com.jaldeZo.ostnarutooffline.audio.action.START", /* data: */ null, this, AudioService.class);
			intent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound whenever it is not yet connected.
		if (!audioCacheBound) {
			bindService(new Intent("com.sampledev.ostnarutooffline.AudioCache.action.START", /* data: */ null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so registrations stay paired.
		if (audioServiceReceiver == null) {

			intentFilter = new IntentFilter("com.jaldeZo.ostnarutooffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {



			intentFilter = new IntentFilter("com.jaldeZo.ostnarutooffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {

			intentFilter = new IntentFilter("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Redraws the controls for whatever the service is doing now.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();


		// An expandable list is saved unless a save is already running.
		if (playlistExpandable && (!Audio609710_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

        // The background pass is cancelled before the cache service it uses is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Either flag means bindService was called, so unbindService is needed.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {


			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * darkMutedColor -1 leaves the controls' background alone; the toolbarColor parameter, not the
	 * field, goes to applyToolbarColor, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int toolbarColor) {
        LinearLayout musicControls;

		if (darkMutedColor != -1) {
            this.toolbarColor = darkMutedColor;

            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
		}

		applyToolbarColor(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Runs once a second on the seek bar's queue while the service plays, moving the bar and the
     * current time; it stops rescheduling once playback stops or seekBar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {


            int seekPosition;

            if (audioService != null) {


                if (seekBar != null) {


                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {


                        // A -1 position goes to setProgress, which clamps it to the bar's minimum,
                        // and the time shows 0:00.
                        seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };


}
