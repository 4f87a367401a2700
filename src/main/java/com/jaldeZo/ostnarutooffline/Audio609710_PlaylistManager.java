/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * started by action intents, and reports each outcome through local broadcasts. A load reads a
 * saved file and accepts it only if it is younger than a maximum age. An expand gives the current
 * playlist's lists plus four resource string arrays to an expander and can chain into a save, and
 * a save writes the current playlist to a file. The static currentPlaylist carries one job's
 * result to the next. Each step's status is kept in a volatile field and committed to private
 * SharedPreferences, which the static helpers read from any context, and cancel intents are
 * handled in onStartCommand so they reach a running job.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jaldeZo.ostnarutooffline.Playlist.PlaylistExpander;
import com.jaldeZo.ostnarutooffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609710_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";
	public static final String ACTION_PREFIX = "com.jaldeZo.ostnarutooffline.Audio609710.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.jaldeZo.ostnarutooffline.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Used when a load intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 	24 	// hrs
															* 	60 	// mins
															* 	60 	// secs
															* 	1000; // milliseconds
	/**
	 * Static, so it outlives each service instance; loads and expands set it, and expands, saves
	 * and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile like the loader, expander and cancel flag.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a cancel intent and checked by load and expand jobs.
	 */
	private volatile boolean cancelled;

	public Audio609710_PlaylistManager() {
		super("Audio609710_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 makes the load accept a saved playlist of any age instead of the one-day
	 * default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio609710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the file is missing, unreadable, too old, in error
	 * or cancelled; an error or cancel sets no status here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasError() && !loader.isCancelled()) {
					// Example: max age 86,400,000 and savedAt one hour before now give age
					// 3,600,000, inside the range, so FRESH; a savedAt later than now gives a
					// negative age and STALE when the max age is positive.
					long age = now - loader.savedAt;
					// a non-positive max age accepts a playlist of any age
					if (!(maxAgeMillis > 0L) || age >= 0L && age <= maxAgeMillis) {
						Playlist playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Returns the last committed status, or UNKNOWN when none is stored, without needing a service
	 * instance; valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist ends as ERROR_SAVING, and the error
		// broadcast carries the filename only when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy and a cancel intent can reach the save.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns; callers set
	 * the status before broadcastError because the error broadcast carries the current status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it has to exist before onHandleIntent
		// runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still loading or saving is marked CANCELLED, except while the status is
		// SAVING, which leaves a save in progress untouched.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isExpanding() || expander.isDone()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day, while createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any of these conditions turns the result into CANCELLED_LOADING with an error
				// broadcast, even when a playlist was built.
				if (cancelled || loader != null && loader.hasError() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The broadcast carries the status left by loadPlaylist, such as NOT_FOUND, STALE
				// or LOADING, so receivers can tell the cases apart.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes before the broadcast, so a receiver calling
					// getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
					// playlist partway through the job.
					Playlist playlist = currentPlaylist;
					if (playlist != null) {
						String playlistId = playlist.id;
						Playlist expandedPlaylist = null;
						// A missing id extra reads as 0, which getStringArray cannot resolve, so
						// callers pass all four ids.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A save needs the flag; a null filename passes this check, and
						// savePlaylist then reports ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else {
							if (playlist != null) {
								Resources resources = getResources();
								if (resources != null) {
									expander = new PlaylistExpander(playlist.id, playlist.name);
									if (expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										// The expander starts from the current playlist's lists
										// and owner, and expand receives the resource arrays on
										// top of them.
										expander.files = playlist.files;
										expander.descriptions = playlist.descriptions;
										expander.titles = playlist.titles;
										expander.trackTypes = playlist.trackTypes;
										expander.ownerClassName = playlist.ownerClassName;
										expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}

						// A cancelled expander wins over a null result, so the status is
						// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							// The order is status, AudioService, currentPlaylist swap with
							// broadcast, then the optional save of the expanded playlist.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcast);
							}

							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// With no current playlist there is nothing to expand and no id to put in
						// the error broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						// Saves whatever currentPlaylist holds; a null playlist or filename ends
						// as ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
