/*
 * An IntentService that runs load, expand and save requests for a single playlist one at a time on
 * its worker thread. Each result is reported as a local broadcast. Progress is stored as a
 * PlaylistStatus, both in a field and in shared preferences under the key "STATUS", so the static
 * helpers can read it without a service instance. The static loadedPlaylist is shared between
 * requests: a load or an expand sets it, and expand and save read it, so an expand needs a
 * playlist already loaded or set. Cancel intents are caught in onStartCommand, which marks the
 * running loader and expander cancelled.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * This handles either loading a playlist, saving a playlist, and expanding the resources of a playlist. It sends a broadcast whenever done.
 */
public class Audio612404_PlaylistManager extends IntentService {
    /**
     * Also used as the shared-preferences file name in setStatus and getStatus, so changing it
     * makes the stored status unreadable.
     */
    public static final String ACTION_PREFIX = "com.example.ostnarutooffline.Audio612404.PlaylistManager";
    private static final String ACTION_BASE = ACTION_PREFIX + ".action.";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "LOAD";
    public static final String ACTION_CANCEL_PLAYLIST = ACTION_BASE + "CANCEL";
	public static final String ACTION_EXPAND_RESOURCES = ACTION_BASE + "EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + "SAVE";

    // extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.example.ostnarutooffline.PlaylistManager";

    /**
     * Read by load, expand and save, and echoed in the loaded, saved and error broadcasts when
     * known.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * If this extra is missing, onHandleIntent uses one day; a value of 0 or less turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * These four resource ids are read with a default of 0, so an expand request has to supply all
     * of them.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds the name of the status at send time. It is carried by error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	public static final String BROADCAST_ACTION_BASE = ACTION_PREFIX + ".broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED"; //for now only sent on playlist load attempts
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    /**
     * Static, so it outlives the service instance between requests. It is set by a successful load
     * or expand and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset, so every later request handled by the same
	 * instance sees it.
	 */
	private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcasts read this field for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audio612404_PlaylistManager() {
        super("Audio612404_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so loadPlaylist skips the staleness check for requests built here.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio612404_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // treat all cached files as fresh for now
        return intent;
    }

    /**
     * Returns the built playlist, or null with status set to ERROR_LOADING, STALE or NOT_FOUND. On
     * a cancel it returns null and leaves status as it was. On success it also notifies
     * AudioService before returning.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) {
	        try {
                // The time is taken before the file is read, so the age is measured from the start
                // of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null without changing the status, so it stays LOADING
                // until the caller reports the cancel; a failed one sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long savedAtMillis = loader.savedAt;
                final long ageMillis = now - savedAtMillis;
                // A maxAgeMillis of zero or less turns the age check off. A negative age, with
                // savedAtMillis later than now, also counts as stale. Example: with a max of
                // 86400000 (one day), a copy loaded 25 hours earlier has age 90000000 and is
                // STALE.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

	            // The playlist is built only after the cancel, error and age checks have passed.
	            playlist = loader.build(this);
	            setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final String key = "STATUS";
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if(sharedPref != null && sharedPref.contains(key)) {
            result = PlaylistStatus.valueOf(sharedPref.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast name starts with the value returned here, since ACTION_BASE and
     * BROADCAST_ACTION_BASE both add a dot-led suffix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Sets the playlist that later save and expand requests work on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all reach the tail:
     * ERROR_SAVING plus an error broadcast. Success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
	    if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
	            try {
		            loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            Intent intent = new Intent();
		            intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, filename);
		            localBroadcastManager.sendBroadcast(intent);
		            // This early return keeps a successful save out of the error tail.
		            return;
	            }
	            catch (IOException e) {
		            e.printStackTrace();
	            }
            } else {
                return;
            }
        }
	    setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final String key = "STATUS";

        SharedPreferences sharedPref = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before this to report the right
     * cause.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as busy, because expansion works on the loaded playlist.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method relies on this manager, so it must be set before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled, except while status is
        // SAVING.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isExpanding() || expander.isDone())) {
	        expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored first, so isBusyLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check runs after loadPlaylist and overrides whatever status it
                    // set. For example, a cancel that arrives during a successful load still gives
                    // CANCELLED_LOADING and an error broadcast instead of the loaded broadcast.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent replyIntent = new Intent();
                                replyIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast goes out, so
                                // receivers calling getLoadedPlaylist get the new one.
                                loadedPlaylist = playlist;
                                replyIntent.putExtra(EXTRA_FILENAME, filename);
                                replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(replyIntent);
                            }
                        } else {
                            // A null result without a cancel carries the status loadPlaylist left
                            // behind, such as STALE or NOT_FOUND, in EXTRA_STATUS.
                            Intent replyIntent = new Intent();
                            replyIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            replyIntent.putExtra(EXTRA_STATUS, status.name());
                            replyIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(replyIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_RESOURCES.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
	            String playlistId = null;
	            if(existingPlaylist != null) {
		            playlistId = existingPlaylist.id;
		            final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this test, so a save requested with no filename
		            // reaches savePlaylist and ends in ERROR_SAVING.
		            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            // A cancel received before expansion starts skips the resource reads entirely.
		            if(cancelled) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, existingPlaylist.id);
			            return;
		            }
		            else if (existingPlaylist != null) {
			            Resources res = getResources();
			            if(res != null) {
				            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
				            if (expander != null) {
					            String[] files = res.getStringArray(fileNamesResId);
					            String[] titles = res.getStringArray(titlesResId);
					            String[] descriptions = res.getStringArray(descriptionsResId);
					            String[] trackTypes = res.getStringArray(trackTypesResId);
					            // The expanded playlist keeps the folder and the owning screen of the loaded one.
					            expander.folder = existingPlaylist.folder;
					            expander.ownerClassName = existingPlaylist.ownerClassName;
					            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				            }
			            }
		            }
		            // Cancellation is checked before the result, so a cancelled expansion is
		            // reported as CANCELLED_EXPANDING even when a playlist was built.
		            if (expander != null && expander.isCancelled()) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);
		            } else if (expandedPlaylist != null) {
			            // The order is EXPANDED, then the AudioService notice, then replacing the
			            // shared playlist, then the broadcast. An optional save after that moves
			            // status on to SAVED or ERROR_SAVING.
			            setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
			            if (expandedPlaylist != null) {
				            Intent replyIntent = new Intent();
				            replyIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            loadedPlaylist = expandedPlaylist;
				            replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            localBroadcastManager.sendBroadcast(replyIntent);
			            }
			            if (saveAfterExpanding) {
				            savePlaylist(expandedPlaylist, filename);
			            }
		            } else {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlistId);
		            }
	            }
	            else {
		            // No loaded playlist means there is nothing to expand, so the error broadcast
		            // carries neither filename nor id.
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
	            }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist saves the shared playlist, so a save before any load or expand ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
                //don't do anything for now
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the work
		// already running instead of waiting behind it. The cancel intent is still passed to
		// super, and when dequeued it reaches the empty branch in onHandleIntent.
		if(intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
