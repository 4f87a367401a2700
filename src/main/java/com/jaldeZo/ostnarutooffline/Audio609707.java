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
 * The third audio screen: Audio609710's screen over its own arrays, row layout and manager.
 */
public class Audio609707 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SetRingtoneService.BROADCAST_RINGTONE_SET.equals(action)) {
			} else if (SetRingtoneService.BROADCAST_ERROR.equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
				if (takeManagerPlaylist()) {
					// Written back at once so the saved file holds the restored modes. The
					// expanded branch skips this because expandPlaylist saves after expanding.
					savePlaylist();

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
						blinkTimer.stop();
					}
				}
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the track arrays.
				expandPlaylist();
			} else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				takeManagerPlaylist();
				stopRefreshAnimation();
			} else if ((MANAGER + "broadcast.PLAYLIST_SAVED").equals(action)) {
			} else if ((MANAGER + "broadcast.ERROR").equals(action)) {
				// The STATUS extra must be the exact name of a PlaylistStatus constant. Only an
				// expand failure stops the spinner, since only expandPlaylist starts it.
				String statusName = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
				if (statusName != null && PlaylistStatus.valueOf(statusName) == PlaylistStatus.ERROR_EXPANDING) {
					stopRefreshAnimation();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's playlist are dropped.
			if (!isPlayingPlaylist()) {
				return;
			}

			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				String stateText = intent.getStringExtra(AudioService.EXTRA_STATE);
				intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(stateText)) {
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
						// A leftover track name is cleared after a stop; the no-track text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}

				notifyListChanged();
			} else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String titleText = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				// An empty or missing text shows the no-track string. While the service is
				// stopped, a non-empty text is blanked unless the title already shows no-track.
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					titleText = "";
				}
				setTitleText(titleText);
			} else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (AudioService.BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/** Brings the cache records in line with the files on disk and the playback. */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (!isCancelled() && (Boolean) result && recyclerView != null) {
				notifyListChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean anyChanged = false;

			if (playlist != null && audioCacheService != null) {
				boolean offlineEnabled = CachePreferences.isOfflineEnabled();
				boolean queueEnabled = CachePreferences.isQueueEnabled();
				// Only the service's own playlist has a current track; other lists match none.
				boolean isCurrentPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
				AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

				int playlistSize = playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					AudioItem trackItem = playlist.getItem(i);
					if (trackItem == null) {
						continue;
					}
					String trackUri = trackItem.uri;
					boolean isCurrentTrack = trackItem.matches(currentItem);

					if (audioCacheService.isDownloaded(trackUri)) {
						CacheItem cacheItem = audioCacheService.getItem(trackUri);
						// A pinned record stays downloaded only with offline mode on and its file.
						if (cacheItem.pinned) {
							if (!offlineEnabled || !isCachedFilePresent(cacheItem.filePath)) {
								audioCacheService.setDownloaded(trackUri, false);
								anyChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Without its file (or with offline mode off) a DOWNLOADED record
							// drops back to NONE; with it, it is confirmed. Both count as a change.
							if (!offlineEnabled || !isCachedFilePresent(cacheItem.filePath)) {
								audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
							} else {
								audioCacheService.setDownloaded(trackUri, true);
							}
							anyChanged = true;
						}

						// Without a bound audio service only disk state is checked.
						CacheItem.CacheState cacheState = cacheItem.state;
						if (audioService != null && queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
							if (trackItem.isDownloadable() && !trackItem.mediaType.isLiveStream()) {
								audioCacheService.downloadFile(trackItem.uri);
							}
						} else if (audioService != null
								&& (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
							if (!isCurrentPlaylist || !isCurrentTrack) {
								audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
								anyChanged = true;
							}
						}
					}

					// The current track of the service's list follows the service: STREAMING or
					// PLAYING while it plays, PAUSED while paused. A stopped service changes none.
					if (isCurrentPlaylist && isCurrentTrack) {
						if (audioService.isPlaying()) {
							audioCacheService.setItemStatus(trackUri, audioService.isStreaming()
									? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							anyChanged = true;
						} else if (audioService.isPaused()) {
							audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
							anyChanged = true;
						}
					}
				}
			}

			return Boolean.valueOf(anyChanged);
		}
	}

	/**
	 * The permission dialogs' buttons: positive requests the storage permission or opens the
	 * write-settings screen; any other answer, or a cancel, drops the pending request.
	 */
	final class PermissionDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		private final boolean writeSettings;

		PermissionDialogListener(boolean writeSettings) {
			this.writeSettings = writeSettings;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (writeSettings) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.jaldeZo.ostnarutooffline"));
					startActivityForResult(intent, REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION);
				} else {
					ActivityCompat.requestPermissions(Audio609707.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}

		@Override
		public final void onCancel(DialogInterface dialog) {
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/** Closing the track info dialog ends the request to show it. */
	final class TrackInfoDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			infoDialogRequested = false;
		}

		@Override
		public final void onCancel(DialogInterface dialog) {
			infoDialogRequested = false;
		}
	}

	private static boolean restoreEnabled = true;

	/* The action, broadcast and extra strings of Audio609707_PlaylistManager. */
	private static final String MANAGER = "com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.";
	private static final String MANAGER_EXTRA = "com.sampledev.ostnarutooffline.PlaylistManager.extra.";

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final int REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION = 50;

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

	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	private static AndromoActivity.ParentReachability reachabilityHelper = new AndromoActivity.ParentReachability();

	/* Track info dialog contents; the track-info callbacks fill them. */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	/** The stream statistics text. */
	String infoShoutcast;
	/** The item's description. */
	String infoDescription;
	boolean infoDialogRequested;
	/** The last stream uri whose page could not be read; it is not fetched again. */
	volatile String lastBadHtml;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private SeekBar seekBar;

	private MenuItem refreshMenuItem;

	private View trackInfoView;
	private boolean retainingInstance;
	private boolean autoStartPending;
	private int pendingAutoPlayTrack;
	private int toolbarColor;
	int appLabelRes;
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean progressAnimating;
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	AudioItem pendingTrackItem;

	private int pendingRequestType;
	private int pendingItemIndex;

	private Playlist playlist;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection;
	private boolean serviceBinding;
	private boolean serviceBound;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;
	private int normalColor;
	private int inactiveColor;

	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;

	private boolean blinkVisible;

	private BlinkTimer blinkTimer;
	private AudioCacheApi audioCacheApi;
	private Toast toast;

	private final Handler handler = new Handler();

	private PlayerType playerType;

	private int displayRotation;
	private CacheSyncTask cacheSyncTask;

	private ServiceConnection cacheServiceConnection;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	TrackInfoLoader trackInfoLoader;

	/** -1 means "not yet set" or "nothing pending". */
	public Audio609707() {
		super();

		appLabelRes = -1;
		displayRotation = -1;

		pendingRequestType = -1;
		pendingItemIndex = -1;
		pendingAutoPlayTrack = -1;
		playerType = PlayerType.STREAM;

		// Both colours start equal; applyToolbarColor replaces them once the theme is known.
		normalColor = -536870913;
		inactiveColor = -536870913;

		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;

		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
				audioCacheBound = true;

				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Audio609707_cache.dat");

				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				audioCacheBound = false;
				audioCacheApi = null;
			}
		};

		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
				audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
				serviceBound = true;

				refreshPlaybackUi();

				if (audioService != null && isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
					blinkTimer.stop();
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// An empty or missing service playlist gets this screen's list. A non-empty
					// service list that is not the same as this one is left untouched.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;

							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}

					// A track index from the launching intent wins over a plain auto start.
					if (pendingAutoPlayTrack >= 0) {
						playTrackAt(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoStartPending = false;
					} else if (autoStartPending) {
						playTrackAt(0);
						autoStartPending = false;
					}
				}

				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};
	}

	/**
	 * The share text of one track: "Song (Live, Band)" for title, album and artist, then a space
	 * and the uri when the item includes it. With no title only the uri is used.
	 */
	private String buildListeningText(AudioItem item) {
		String resourceTitle = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String details = "";
				for (String part : new String[]{item.album, item.artist, item.detail}) {
					if (part != null && part.length() > 0) {
						details = details.length() > 0 ? details + ", " + part : part;
					}
				}
				if (details.length() > 0) {
					title = title + " (" + details + ")";
				}
				resourceTitle = item.includesUri() ? title + " " + item.uri : title;
			} else if (item.uri != null && item.uri.length() > 0) {
				resourceTitle = item.uri;
			}
		}

		return getString(R.string.listening_to, resourceTitle);
	}

	/** type is also the permission request code: 1 ringtone, 2 notification, 3 alarm. */
	private void requestStorageAndSetSound(int type, final int index) {
		pendingRequestType = type;
		pendingItemIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				PermissionDialogListener listener = new PermissionDialogListener(false);
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, listener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Request type 3 (alarm) must become RingtoneManager.TYPE_ALARM, or getSoundTypeLabel throws.
			switch (type) {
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

			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/** The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio609707_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", "Audio609707_playlist.json");
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	void clearTrackInfo() {
		trackInfoLoader = null;
		pendingTrackItem = null;
	}

	void updateTrackInfoViews() {
		infoScrollY = 0;
	}

	/** Shows a live stream's fetch result in the track info dialog, on the main thread. */
	void showTrackInfo(final AudioItem item, final DownloadResult results) {
		trackInfoLoader = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A null result, or DownloadResult.empty(), shows only the item title. Any
					// other result adds the stream title after an empty line and the statistics.
					if (results != null && results != DownloadResult.empty()) {
						String separator = System.getProperty("line.separator");

						if (results.getStreamTitle().length() > 0) {
							infoTitle = item.title + separator + separator + results.getStreamTitle();
						} else {
							infoTitle = item.title;
						}
						infoShoutcast = getString(results.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners, Integer.valueOf(results.currentListeners), Integer.valueOf(results.uniqueListeners)) + separator
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(results.peakListeners)) + separator
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(results.maxListeners)) + separator
								+ getString(R.string.metadata_bitrate, Integer.valueOf(results.bitrate));
					} else {
						infoTitle = item.title;
						infoShoutcast = "";
					}

					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;

					infoDialogRequested = true;

					showDialog(DIALOG_TRACK_INFO);

					isHtmlChanged(item.uri);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			} else {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String modeToast) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.reshuffle();
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			prefs.edit().putString("PLAYLIST_MODE", newMode.name()).commit();
		}

		if (modeToast != null && modeToast.length() > 0) {
			showToast(modeToast);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String modeToast) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			prefs.edit().putString("REPEAT_MODE", newMode.name()).commit();
		}

		if (modeToast != null && modeToast.length() > 0) {
			showToast(modeToast);
		}
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener okButtonHandler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, okButtonHandler)
				.setNegativeButton(android.R.string.cancel, okButtonHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	private void updatePlayButtons(boolean playing) {
		boolean hidePlay = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(hidePlay ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(hidePlay ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isHtmlChanged(String fromUri) {
		return fromUri != null && !fromUri.equals(lastBadHtml);
	}

	private void requestWriteSettingsAndSetSound(int type, final int index) {
		pendingRequestType = type;
		pendingItemIndex = index;

		PermissionDialogListener listener = new PermissionDialogListener(true);
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, listener);
	}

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
		// -1 means no colour was supplied: normalColor then comes from the toolbar theme, if any.
		// inactiveColor is derived from normalColor when a toolbar theme exists, else equals it.
		int toolbarTheme;
		if (color == -1) {
			toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getBaseColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			normalColor = color;
		}
		inactiveColor = normalColor;

		toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
		}

		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			ImageView button = (ImageView) findViewById(id);
			if (button != null) {
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			}
		}
		for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
			TextView text = (TextView) findViewById(id);
			if (text != null) {
				text.setTextColor(normalColor);
			}
		}
		for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
			ImageView indicator = (ImageView) findViewById(id);
			if (indicator != null) {
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/** ringtoneType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; live streams are refused. */
	private void setItemAsSound(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (item.mediaType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
			intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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

	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null && adapter.getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
			startService(intent);
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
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

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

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
		statusText = titleToSet;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleToSet);
		}
	}

	/**
	 * The manager rebuilds the list from the track arrays and saves it; the unfilled list reaches
	 * it through setCurrentPlaylist. The answer is PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(),
				Audio609707_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		// Same id as the resource-built list in onCreate; the two must stay equal.
		builder.id = "Audio609707/playlist_1050024_886996_609707";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio609707_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio609707_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio609707_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio609707_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio609707_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", "Audio609707_playlist.json");
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/** Takes the manager's loaded or expanded list with the modes in force now; false when none. */
	private boolean takeManagerPlaylist() {
		// Before the swap: the service was on this screen's old list or had none.
		boolean handToService = audioService != null
				&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
		// Read before the swap: the manager's list carries the modes saved with it.
		Playlist.RepeatMode oldRepeatMode = getRepeatMode();
		Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

		Playlist managerPlaylist = Audio609707_PlaylistManager.getCurrentPlaylist();
		if (managerPlaylist == null) {
			return false;
		}
		playlist = managerPlaylist;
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
		return true;
	}

	private void applyServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetLoader();

				// The service's current track is carried over only when its list differs in content
				// from this screen's list but is the same list by isSameAs.
				if (!servicePlaylist.matchesContent(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service busy with an unrelated list keeps it. Nothing is handed over.
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it points at its current item;
					// else the item is searched for in the new list, as itself and then by uri.
					if (newIndex == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOfItem(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio609707));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}

		// The rows of the list shown now get their cache records checked.
		startCacheSync();

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null && layoutManager != null) {
			layoutManager.scrollToPosition(preferences.getInt(PREF_LIST_INDEX, 0));
		}

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack < 0 && !autoStartPending) {
				return;
			}
			boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			// A track starts only when the service is stopped or is paused on some other playlist,
			// so a pause on this playlist is not overridden.
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrackAt(pendingAutoPlayTrack >= 0 ? pendingAutoPlayTrack : 0);
			}
			pendingAutoPlayTrack = -1;
			autoStartPending = false;
		}
	}

	/** Shared by all the audio screens for the repeat and shuffle modes. */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.jaldeZo.ostnarutooffline.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		// The stored name wins (OFF when none; an unknown name makes valueOf throw). The
		// playlist and the service are asked only when the preference file is unavailable.
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else if (playlist != null) {
			return playlist.repeatMode;
		} else if (audioService != null) {
			return audioService.getRepeatMode();
		}
		return Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else if (playlist != null) {
			return playlist.shuffleMode;
		} else if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(PREF_LIST_INDEX, firstVisible);
				if (playlist != null) {
					editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/** Starts a CacheSyncTask pass while the cache service is bound, replacing a running one. */
	private void startCacheSync() {
		if (audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}

	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/** A request to the cache service for one track, sent while the service is not bound. */
	private Intent newCacheIntent(String action, String uri) {
		Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
		return intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", uri);
	}

	private void notifyListChanged() {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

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

	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasCurrentTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service's text replaces the title only when no title is set or it shows the
				// no-track string, so an error text set by a broadcast stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				seekBar.setProgress(currentPosition != -1 ? currentPosition : 0);
				setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

				int totalTimeMS = audioService.getDuration();
				setTotalTimeText(totalTimeMS != -1 ? TimeFormatter.format(totalTimeMS) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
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
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			resetBlink();
			notifyListChanged();
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio609707_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", "Audio609707_playlist.json");

		Audio609707_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int position) {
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
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// The item id is the row position; the group id selects the action.
				contextMenu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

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
				if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
					contextMenu.add(MENUGROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(MENUGROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
				if (audioCacheService != null) {
					// Cancel acts on a queued or downloading record, remove on a downloaded one.
					CacheItem.CacheState cacheState = audioCacheService.getItem(item.uri).state;
					if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
						contextMenu.add(MENUGROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					if (audioCacheService.hasCache(item.uri)) {
						contextMenu.add(MENUGROUP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
					}
				}

				// Pause, stop and replay act on the service's current track of this list. That
				// track gets Play while it does not play; every other row gets Play from here.
				boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.canPlayAt(position);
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
		return getString(R.string.Audio609707_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					requestStorageAndSetSound(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// With the service on another list, previous and next only move the selection in this
			// list and redraw; nothing starts playing.
			if (isPlayingPlaylist()) {
				String action = id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				}
				notifyListChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int menuItemIndex = menuItem.getItemId();
		if (menuItemIndex == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem item = playlist != null ? playlist.getItem(menuItemIndex) : null;
		switch (menuItem.getGroupId()) {
			case MENUGROUP_RINGTONE:
			case MENUGROUP_NOTIFICATION:
			case MENUGROUP_ALARM: {
				// The group id is also the request type: 1 ringtone, 2 notification, 3 alarm. A
				// missing write-settings grant is asked for first; the storage step follows.
				int type = menuItem.getGroupId();
				boolean enabled = type == MENUGROUP_RINGTONE ? ringtoneEnabled
						: type == MENUGROUP_NOTIFICATION ? notificationEnabled : alarmEnabled;
				if (enabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(type, menuItemIndex);
					} else {
						requestWriteSettingsAndSetSound(type, menuItemIndex);
					}
				}
				break;
			}
			case MENUGROUP_SHARE_TRACK:
				if (shareEnabled) {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else if (item == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else {
						String listeningText = buildListeningText(item);
						if (listeningText.length() == 0) {
							listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						startActivity(intent);
					}
				}
				break;
			case MENUGROUP_TRACK_INFO:
				if (item != null) {
					pendingTrackItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
				break;
			case MENUGROUP_DOWNLOAD_AND_PLAY:
				if (item != null && item.isDownloadable() && !item.mediaType.isLiveStream()) {
					// Distinct request codes keep the PendingIntents apart, since PendingIntent
					// matching ignores extras.
					int autoplayRequestCode = IdGenerator.next();
					String title = item.title;

					Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
					playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, menuItemIndex);
					playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
					playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
					playIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio609707_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(AudioService.EXTRA_TITLE, title);
					}
					Intent loadIntent = Audio609707_PlaylistManager.createLoadIntent(this, "Audio609707_playlist.json");
					playIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					} else if (audioCacheService != null) {
						audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
					} else {
						Intent intent = newCacheIntent("com.sampledev.ostnarutooffline.AudioCache.action.DOWNLOAD", item.uri);
						intent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", true);
						intent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case MENUGROUP_DOWNLOAD:
				if (item != null && item.isDownloadable() && !item.mediaType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(item.uri);
					} else {
						startService(newCacheIntent("com.sampledev.ostnarutooffline.AudioCache.action.DOWNLOAD", item.uri)
								.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", false));
					}
				}
				break;
			case MENUGROUP_CANCEL_DOWNLOAD:
				if (item != null && audioCacheService != null) {
					audioCacheService.cancelDownload(item.uri);
				}
				break;
			case MENUGROUP_PLAY_TRACK:
			case MENUGROUP_PLAY_FROM_LIST:
				playTrackAt(menuItemIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case MENUGROUP_PAUSE:
			case MENUGROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(menuItemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					String action = menuItem.getGroupId() == MENUGROUP_PAUSE ? audioService.getPauseAction() : audioService.getStopAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}
				break;
			case MENUGROUP_REPLAY:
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
						notifyListChanged();
					}
				}
				break;
			case MENUGROUP_REMOVE_FROM_CACHE:
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(item.uri);
					} else {
						startService(newCacheIntent("com.sampledev.ostnarutooffline.AudioCache.action.DELETE", item.uri));
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio609707_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			ImageButton button = (ImageButton) findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean retained = false;

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getAppLabelRes(this);
		}

		if (savedInstanceState != null) {
			// A showing dialog or a pending fetch makes the load below accept a list of any age.
			retained = savedInstanceState.getBoolean(STATE_TRACK_INFO);
			infoDialogRequested = retained;

			lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				retained = true;
			}

			infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			progressAnimating = savedInstanceState.getBoolean(STATE_PROGRESS_ANIMATING);
			refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;

		// No second load starts while the manager is loading; the flags are then set only on a
		// fresh start, and the spinner resumes if the list is expanding.
		if (!Audio609707_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio609707_track_types, R.array.Audio609707_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				/* Maximum age of the saved list: one day, or 0 while track info is restored */
				loadPlaylist(!infoDialogRequested && !retained ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A list that cannot be expanded is built straight from the resource arrays.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio609707/playlist_1050024_886996_609707";
				Playlist.PlaylistExpander loadedBuilder = builder.loadFromResources(this, R.array.Audio609707_track_files,
						R.array.Audio609707_track_titles,
						R.array.Audio609707_track_descriptions,
						R.array.Audio609707_track_types);
				loadedBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio609707_track_types, R.array.Audio609707_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio609707_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				TrackInfoDialogListener listener = new TrackInfoDialogListener();
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, listener)
						.setOnCancelListener(listener)
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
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
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				String shareText = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.includesUri()) {
						shareText = (shareText.length() > 0 ? shareText + " " : shareText) + item.uri;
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
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			// The shuffle items report "not handled", so the base class receives them too.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/** Shows a heading, its divider and its text for a non-empty value, else hides them. */
	private TextView showInfoSection(int headingId, int lineId, int textId, String value) {
		boolean show = value != null && value.length() > 0;
		for (int id : new int[]{headingId, lineId}) {
			View view = trackInfoView.findViewById(id);
			if (view != null) {
				view.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		if (textView == null) {
			return null;
		}
		if (show) {
			textView.setText(value);
		}
		textView.setVisibility(show ? View.VISIBLE : View.GONE);
		return show ? textView : null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (infoDialogRequested && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
					}

					showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
					showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
					showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
					showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
					if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription) != null) {
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.mediaType.isLiveStream()) {
						// A live stream is fetched only when its uri is not lastBadHtml (the last
						// page that could not be read); else the dialog opens with no result.
						if (isHtmlChanged(item.uri)) {
							ItemFetchTask fetchTask = new ItemFetchTask(new Audio609707TrackDownloadListener(this, item));
							trackInfoLoader = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						if (item.isAsset()) {
							AssetMetadataLoader assetLoader = new AssetMetadataLoader(new Audio609707TrackInfoResultHandler(this, item));
							trackInfoLoader = assetLoader;

							try {
								String fileName = item.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException ex) {
								// The asset cannot be opened: the dialog shows the item's texts.
								ex.printStackTrace();

								trackInfoLoader = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio609707ResetTrackRunnable(this, item));
								}
							}
						} else {
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio609707TrackInfoResultHandler(this, item));
							trackInfoLoader = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Audio609707TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null && subMenuItem.getSubMenu() != null) {
			MenuItem subItem = subMenuItem.getSubMenu().findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (subItem != null) {
				subItem.setChecked(true);
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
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
				MenuItem subItem = subMenu.findItem(checkedMenuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 are requestStorageAndSetSound's types; 3 becomes RingtoneManager.TYPE_ALARM.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
			case 1:
			case 2:
				if (granted) {
					setItemAsSound(pendingItemIndex, requestCode);
				}
				break;
			case 3:
				if (granted) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			// A list that was last expanded is expanded again, and one that was last saved is
			// reloaded with a 24 hour age limit. Other statuses do nothing.
			PlaylistStatus playlistStatus = Audio609707_PlaylistManager.readStatus(this);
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

		if (pendingTrackItem != null) {
			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		state.putString(STATE_BAD_HTML, lastBadHtml);
		state.putBoolean(STATE_TRACK_INFO, infoDialogRequested);

		if (infoDialogRequested && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				state.putInt(STATE_TRACK_INFO_SCROLLY, infoScrollY);
			}
		}

		state.putString(STATE_TRACK_INFO_TITLE, infoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, infoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, infoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);

		state.putBoolean(STATE_PROGRESS_ANIMATING, progressAnimating);
		state.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
		state.putBoolean(STATE_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
			intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound) {
			bindService(new Intent("com.sampledev.ostnarutooffline.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
			intentFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(AudioService.BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
			intentFilter.addAction(SetRingtoneService.BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			intentFilter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(MANAGER + "broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio609707_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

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

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
}
