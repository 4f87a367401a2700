/*
 * Keeps download status and cache paths for audio items under one named cache file at a time, and
 * re-sends the results of its worker services to the rest of the app as local broadcasts. Public
 * methods and start commands start FileDownloader for downloads, AudioCacheSaver to save the
 * current map and AudioCacheLoader to load maps. Four inner receivers take those workers' result
 * broadcasts (and AudioCacheUpdater's), update the current map and re-send them under AudioCache
 * actions. A static registry maps cache file names to in-memory maps so a map can be found by name
 * while it is saved or loaded. A counter of started downloads keeps the service in the foreground
 * with a progress notification, and when the counter reaches zero a save runs if any status
 * changed since the last completed save.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the actions in onStartCommand, and as a bound one,
 * through the ServiceBinder returned by onBind. All receivers are registered on the local
 * broadcast manager, so their callbacks run on the main thread.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheApi
{
    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFile or switchCache
     * sets it. A downloader result counts as current only when its AUDIO_CACHE_FILENAME extra
     * equals this name.
     */
    private String currentFilename = "";
    /**
     * A cache file name whose load waits for a running save. Each saver result starts loading it
     * and then empties it, and startLoading and a matching LOADED result also clear it.
     */
    private String nextFilename = "";
    /**
     * Set in onCreate; every broadcast helper and listener sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Stamped on every status change and on every LOADED result; hasChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moved forward to saveStartTime only when a SAVED result arrives for the save in flight.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaving sends its request. Using this start time rather than the finish time
     * means a change made during the save keeps hasChanged true.
     */
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight, or empty when idle. Saver results for any other name are
     * ignored, and startSaving refuses to start a second save of this same name.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight, or empty when idle. startLoading skips a repeat request
     * for it, and CANCELLED, FILE_NOT_FOUND and ERROR results are handled only for it.
     */
    private String loadingFilename;
    /**
     * Count of downloads started by startDownload whose result has not yet arrived. Every
     * decrement is clamped at 0, and reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Optional outside listener that gets each status change after the STATUS_CHANGE broadcast,
     * when it is not null.
     */
    private StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to every map this service adopts. It turns a map's delete result into a DELETED
     * broadcast or an error message.
     */
    private AudioCacheMap.MapListener mapListener;
    /**
     * Attached as statusListener to every map this service adopts, so any status change on the
     * current map is stamped and broadcast.
     */
    private StatusListener cacheStatusListener;
    /**
     * Keys of downloads that were started here or reported as DOWNLOADING. The set is reset to
     * null whenever it empties, and isQueued and addQueued both accept null.
     */
    private Set<String> queuedFiles;

    /**
     * Builds both listeners before the first map so the map created here already reports deletes.
     * The status listener is attached in onCreate, which keeps this map unless it is null or the
     * EMPTY map.
     */
    public AudioCacheService() {
        mapListener = new AudioCacheMap.MapListener() {
                @Override
                public final void onDeleteResult(String key, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
        cacheMap = new AudioCacheMap(mapListener);
        cacheStatusListener = new StatusListener() {
                @Override
                final public void onStatusChanged(String key, CacheItem.CacheState status) {
                    // Stamping the time here is what makes hasChanged true until a save that
                    // started after this change completes.
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status goes out as its enum name, so a receiver can turn it back with
                    // CacheItem.CacheState.valueOf.
                    intent.putExtra("com.sampledev.ostnarutooffline.extra.STATUS", status.name());
                    intent.putExtra("com.sampledev.ostnarutooffline.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };
    }

    /**
     * Handles the five downloader actions. Each action is tested with its own if, but an intent
     * has a single action, so at most one branch runs. A result is applied to the current map only
     * when its AUDIO_CACHE_FILENAME names the current file, or the URI is already marked
     * downloaded in the current map.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so a result without a cache file name passes the
            // gate below only through cacheMap.isDownloaded.
            boolean isCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.sampledev.ostnarutooffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.TO_PATH");
                    // Queuing the key here lets its later result pass isQueued and count
                    // activeDownloads down. The counter is clamped at 0, so a download this
                    // instance never counted up cannot push it below zero.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addQueued(fromUri);

                    // Re-sent under the AudioCache action with the same FROM_URI and TO_PATH, for
                    // listeners of this service.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.sampledev.ostnarutooffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.sampledev.ostnarutooffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.TO_PATH");

                    // Marks the item downloaded in the current map, then sets its status, which
                    // fires the status listener and its STATUS_CHANGE broadcast.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // When autoplay was asked for in startDownload, the PendingIntent passed along
                    // with the request is sent now. A cancelled PendingIntent is silently skipped.
                    if (intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); }
                            catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }

                    // Only the current file or a queued one counts as an active download
                    boolean decrement = (isCurrentFile || isQueued(fromUri));

                    // decrement was worked out before this removal because isQueued(fromUri) turns
                    // false once the key leaves the set. An emptied set goes back to null.
                    if (queuedFiles != null) {
                        queuedFiles.remove(fromUri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Example: two started downloads leave the counter at 2. The first DOWNLOADED
                    // brings it to 1 and nothing else happens. The second brings it to 0, which
                    // saves the map if it changed and removes the foreground notification.
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // Runs apart from the branch above, so a result naming another cache file goes to
                // AudioCacheUpdater even when the key is also downloaded in the current map. All
                // three values must be non-empty for the hand-off.
                if ( ! isCurrentFile) {
                    String toPath = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.TO_PATH");
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                        fromUri != null && fromUri.length() > 0 &&
                        toPath != null && toPath.length() > 0)
                    {
                        // Explicit action and component, started as a foreground service through
                        // ContextCompat so newer Android versions allow the start from the
                        // background.
                        Intent updateIntent = new Intent("com.sampledev.ostnarutooffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copy all information from original intent
                            updateIntent.putExtras(intent.getExtras());
                        }
                        // These three extras are set after the copy, so they override any values
                        // of the same names copied from the downloader intent.
                        updateIntent.putExtra("com.sampledev.ostnarutooffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updateIntent.putExtra("com.sampledev.ostnarutooffline.extra.KEY", fromUri);
                        updateIntent.putExtra("com.sampledev.ostnarutooffline.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            // Updates the shared download notification with the file name and byte progress.
            // Nothing is broadcast for progress.
            if ("com.sampledev.ostnarutooffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    long bytes = intent.getLongExtra("com.sampledev.ostnarutooffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.sampledev.ostnarutooffline.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.TO_PATH");
                    // Uses the text after the last '/' or, failing that, the last '\\'. For
                    // example, "dir/sub/track.mp3" gives "track.mp3", and a path with no separator
                    // is shown whole.
                    String filename = "";

                    if (toPath != null) {
                        int iSlash = toPath.lastIndexOf('/');
                        if (iSlash < 0) {
                            iSlash = toPath.lastIndexOf('\\');
                        }
                        if (iSlash >= 0) {
                            filename = toPath.substring(iSlash + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // setProgress takes ints, so the long byte counts are cast. A missing
                    // TOTAL_BYTES defaults to 0, and a maximum of 0 with a determinate bar shows
                    // no bar.
                    Notification notification = getNotificationBuilder()
                                                .setContentText(filename)
                                                .setProgress((int) total, (int) bytes, false)
                                                .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Cancellation changes the item status and the counters, but no AudioCache broadcast
            // is sent for it beyond STATUS_CHANGE.
            if ("com.sampledev.ostnarutooffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    // Taken before the queue removal below for the same reason as in the
                    // DOWNLOADED branch. Here the removal happens only when the result counts.
                    boolean decrement = (isCurrentFile || isQueued(fromUri));
                    if (decrement) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // With a non-empty message, the error is re-sent with the URI as FILE. Otherwise
            // broadcastError sends one with an empty FILE and no message.
            if ("com.sampledev.ostnarutooffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                    String msg = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.sampledev.ostnarutooffline.extra.FILE", fromUri);
                        broadcast.putExtra("com.sampledev.ostnarutooffline.extra.ERROR_MESSAGE", msg);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    boolean decrement = (isCurrentFile || isQueued(fromUri));
                    if (decrement) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each handled result ends the current save by clearing savingFilename and then starting any
     * load that was waiting on it. Results whose FILENAME is not savingFilename, including a save
     * replaced by a later startSaving for another name, are dropped.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sampledev.ostnarutooffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Moves lastSaveTime to the time the save started, so hasChanged turns false
                    // unless a status change came after that start.
                    lastSaveTime = saveStartTime;

                    // Only SAVED moves lastSaveTime; after CANCELLED or ERROR hasChanged stays
                    // true, so the next saveIfChanged tries again.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.sampledev.ostnarutooffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Clearing the name lets startSaving accept a new save of the same file.
                    savingFilename = "";

                    // Any files that were requested to load while file was saving will now be loaded
                    if (nextFilename != null && nextFilename.length() > 0) {
                        // startLoading empties nextFilename itself when the names match; the
                        // assignment after it clears the field in every case.
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else
            if ("com.sampledev.ostnarutooffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Re-sent as the service's CANCELLED broadcast under the same FILENAME.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // Any files that were requested to load while file was saving will now be loaded
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else
            if ("com.sampledev.ostnarutooffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Sends the generic ERROR broadcast, which names no file.
                    broadcastError();

                    savingFilename = "";

                    // Any files that were requested to load while file was saving will now be loaded
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE tells apart loads started by preload (merge mode) from loads started by
     * startLoading (plain mode), and each result action handles the two modes separately.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");
                if (intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;

                    // Merge mode needs a map registered under the loaded name. That map takes this
                    // service's listeners, receives the current map's entries through mergeFrom,
                    // and becomes the current map, registered under currentFilename.
                    if (filename != null && filename.length() > 0 && ! filename.equals(currentFilename)) {
                        AudioCacheMap map = AudioCacheService.findMap(filename);
                        if (map != null) {
                            if (map != null) {
                                map.mapListener = mapListener;
                                map.statusListener = cacheStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;

                                // Nothing is registered when currentFilename is empty, since
                                // registerMap ignores empty names.
                                registerMap(currentFilename, cacheMap);
                            }

                            merged = true;

                            // The merged file in the app's private files directory is deleted in
                            // the background, and the delete result is ignored.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean deleted) {
                                    }
                                }).execute(path);
                            }

                            // Records the name in preferences so preload skips it from now on.
                            markNotFound(AudioCacheService.this, filename);

                            // Unregister the merged map
                            if (filename != null
                                && filename.length() > 0
                                && cacheMaps != null)
                            {
                                // Only the registry entry under the merged file's name is removed;
                                // the map itself stays reachable as cacheMap and under
                                // currentFilename.
                                cacheMaps.remove(filename);
                            }
                        }
                    }

                    // Stamping a change makes the next saveIfChanged write the merged map under
                    // the current file name.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Only handle this result if the file is still needed
                    if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                        // switchCache finds the map registered for this name and merges the
                        // current entries into it. If no map is registered, it makes an empty one,
                        // and its startLoading call returns at once because loadingFilename still
                        // holds this name until the end of this block.
                        switchCache(filename, true);

                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared last, so a new load request for the same name can start from
                        // here on.
                        loadingFilename = "";
                    }
                }
            }
            else
            if ("com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");

                // Only a cancel for the plain load in flight is re-sent.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else
            if ("com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");

                // In merge mode a missing file is only recorded so preload stops asking for it. In
                // plain mode it is reported as a generic error for the load in flight.
                if (intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
            else
            if ("com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");

                // In merge mode a load error is dropped with no broadcast and no preference
                // change, so preload may try that file again.
                if (intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.MERGE_AND_DELETE", false)) {

                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which arrive for downloads handed off under another cache
     * file name. A SAVED result is always re-sent as DOWNLOADED, but it counts down
     * activeDownloads only when its key is queued here.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sampledev.ostnarutooffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.PATH");

                    // Sends the autoplay PendingIntent when the result carries one, matching the
                    // DOWNLOADED handling in the downloader receiver.
                    if (intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); }
                            catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }

                    // A queued key leaves the set before the counter is decremented, and the
                    // DOWNLOADED broadcast goes out before any save or stopForeground.
                    if (isQueued(key)) {

                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else
            if ("com.sampledev.ostnarutooffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.KEY");
                // CANCELLED and ERROR from the updater are not re-sent; they only release a queued
                // key and count it down.
                if (key != null && key.length() > 0 && isQueued(key)) {

                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else
            if ("com.sampledev.ostnarutooffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {

                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Built once and reused by startForeground and every progress update, so settings persist
     * between builds. startDownload resets the content text to empty but not the progress, so a
     * new download shows the last bar until its first PROGRESS.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService_CHANNEL_ID);

            notificationBuilder
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setContext(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O on; on older versions NotificationCompat ignores the
        // channel id. The low importance, hidden lock-screen entry, no badge, no lights and no
        // vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                AudioCacheService_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);

            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map from the constructor is kept unless it is null or the shared EMPTY map. The
        // status listener is attached here either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered once and unregistered in onDestroy. An intent with no
        // categories still matches these filters, since matching only needs the intent's
        // categories to be in the filter.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.ostnarutooffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sampledev.ostnarutooffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sampledev.ostnarutooffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sampledev.ostnarutooffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.ostnarutooffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.ostnarutooffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sampledev.ostnarutooffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sampledev.ostnarutooffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaving is not refused.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first startLoading is not skipped.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.ostnarutooffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sampledev.ostnarutooffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sampledev.ostnarutooffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Actions are matched by exact name. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY keeps the system from restarting the service after it is killed unless
     * start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.sampledev.ostnarutooffline.AudioCache.action.START")) {

        }
        else
        if (action.equals("com.sampledev.ostnarutooffline.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to the current file. When both are empty,
            // startSaving ignores the request.
            String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only if a status change happened after the
            // start of the last completed save. An empty filename with no current file is ignored
            // by startSaving.
            if ( ! onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else
        if (action.equals("com.sampledev.ostnarutooffline.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving. With both names empty, startLoading does nothing.
            String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoading(filename);
        }
        else
        if (action.equals("com.sampledev.ostnarutooffline.AudioCache.action.SET_ITEM")) {

        }
        else
        if (action.equals("com.sampledev.ostnarutooffline.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE only skips the already-in-cache check in startDownload. AUTOPLAY and
            // AUTOPLAY_INTENT are passed through to the downloader.
            String fromUri = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.OVERWRITE", false);
            boolean autoplay =  intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else
        if (action.equals("com.sampledev.ostnarutooffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FROM_URI");

            // The delete result is not acted on here; success and failure both surface through
            // broadcasts.
            if ( ! deleteCache(fromUri)) {

            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder around this instance is made for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Receivers are unregistered before the final save, so its SAVED result is not seen by this
     * instance. startSaving registers the map in the static registry, so the save can still find
     * it after cacheMap is set to null below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map that outlives this service, for example in the
            // registry, from broadcasting through it.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Removing the task only runs the default handling; downloads and saves keep going.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The map for currentFilename. It is null only after onDestroy, and the public accessors at
     * the end fall back to defaults then.
     */
    private AudioCacheMap cacheMap;
    /**
     * Static, so the registry outlives service instances and is shared with other classes through
     * registerMap and findMap. It is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null name is ignored, a null map removes the entry, and a second map for the
     * same name replaces the first. ConcurrentHashMap rejects null keys and values, which these
     * checks avoid.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }

        if (cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Saves the current map under currentFilename, which startSaving skips when that name is empty
     * or already saving.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Writes the boolean "notfound_" plus the name into the private preferences file
     * "AudioCacheService", the same key preload reads. apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", AudioCacheService.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver so it can be found by that name.
     * A second save of the same name is refused while one runs, but a different name replaces
     * savingFilename, which makes results of the earlier save ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
            && map != null
            && ! filename.equals(savingFilename))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            registerMap(filename, map);

            saveIntent.putExtra("com.sampledev.ostnarutooffline.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

            // Started as a foreground service through ContextCompat, like the updater hand-off.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Reuses a map registered for filename if there is one, and rebinds this service's listeners
     * to it. Otherwise it starts an empty map, registers it and requests a load. mergeCurrent
     * merges the current entries into a reused map. currentFilename is set last, after cacheMap
     * points at the new map.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        // A map already in the registry, whether loaded or saved earlier in this process, is
        // reused without reading the file again.
        AudioCacheMap existingCacheMap = findMap(filename);
        if (existingCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheStatusListener;
            registerMap(filename, cacheMap);

            // When the LOADED result comes back, the loader receiver runs switchCache again for
            // this name. If it finds this same map, the identity check skips mergeFrom.
            startLoading(filename);
        } else {
            if (existingCacheMap != null) {
                existingCacheMap.mapListener = mapListener;
                existingCacheMap.statusListener = cacheStatusListener;
                if (mergeCurrent && cacheMap != null && existingCacheMap != cacheMap) {
                    existingCacheMap.mergeFrom(cacheMap);
                }
                cacheMap = existingCacheMap;
            }
        }

        currentFilename = filename;
    }

    /**
     * Example: a change at 5000 ms and a last save at 4000 ms give true. After a SAVED result for a
     * save started at 5500 ms it is false until the next change. Both start at 0, so a fresh
     * service reports no change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ostnarutooffline.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by both delete paths; key goes out as FILE and msg as ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.sampledev.ostnarutooffline.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.sampledev.ostnarutooffline.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cache-level broadcasts such as LOADED and CANCELLED carry FILENAME, while item broadcasts
     * carry FROM_URI and TO_PATH or FILE.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ostnarutooffline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ostnarutooffline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same id must be used when the channel is created in onCreate and by the notification
     * builder.
     */
    private static final String AudioCacheService_CHANNEL_ID = "audio_cache";

    /**
     * Does nothing when there is no map. startSaving also refuses an empty name.
     */
    private void saveCache(String filename) {
        if (cacheMap != null) {
            startSaving(filename, cacheMap);
        }
    }

    /**
     * A repeat request for the load in flight returns early. Unlike the saver and the updater, the
     * loader is started with plain startService. A load that was waiting on a save is dropped from
     * nextFilename once started here.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename)) {
                return;
            }

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.sampledev.ostnarutooffline.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(loadIntent);

            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.ostnarutooffline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.ostnarutooffline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename must not be null. An empty name, or the current name while a map exists,
     * changes nothing. A named previous file is registered and saved, then replaced without
     * merging, so its items stay with it. With no previous name, the switch merges current items
     * into the new file's map.
     */
    public void setCurrentFile(String filename)
    {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if ( ! filename.equals(currentFilename))
                {
                    // If a previous cache was set, save it before switching
                    if (currentFilename != null && currentFilename.length() > 0)
                    {
                        registerMap(currentFilename, cacheMap);
                        saveCache(currentFilename);
                        switchCache(filename, false);
                    }
                    // If no cache was set before, switch and merge the current contents into the new one
                    else
                    {
                        switchCache(filename, true);
                    }
                }
            }
            else
            {
                // After onDestroy cacheMap is null, so the switch cannot merge anything.
                switchCache(filename, false);
            }
        }
    }

    /**
     * Null-safe for both a missing set and a null key.
     */
    final boolean isQueued(String key) {
        return (queuedFiles != null && key != null && queuedFiles.contains(key));
    }

    /**
     * For a file other than the current one that is not flagged not-found, asks the loader in
     * merge mode. The loader receiver then folds the current items into that map, adopts it as the
     * current map under currentFilename, and deletes the file. The filename must not be null.
     */
    public void preload(final String filename) {
        if (filename.length() > 0) {
            // Don't load cache maps that are not found on file-system
            boolean found = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", AudioCacheService.MODE_PRIVATE);
                if (prefs != null) {
                    found = ! prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (found && ! filename.equals(currentFilename)) {
                // Load the cache file to merge it into the current one and delete it
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.sampledev.ostnarutooffline.extra.FILENAME", filename);
                loadIntent.putExtra("com.sampledev.ostnarutooffline.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Plain download without overwrite or autoplay; returns what startDownload returns.
     */
    public boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already queued, when its cached file still exists, or when a
     * download starts. It returns false when there is no map, the URI is empty, or
     * CachePreferences.canDownload() is false. The queue check comes first, so it holds even when
     * cacheMap is null.
     */
    final public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cache entry whose file is gone falls through and is downloaded again to a new path.
        if ( ! overwrite && cacheMap.hasCache(fromUri)) {
            String path = cacheMap.getCachePath(fromUri);
            if (new File(path).exists()) {
                // An existing file is reported with ALREADY_IN_CACHE and a READY status, and
                // nothing is counted or queued.
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.sampledev.ostnarutooffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.sampledev.ostnarutooffline.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (CachePreferences.canDownload()) {
            cacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

            // Creates the cache directory if needed. The result of mkdirs is not checked.
            new File(cacheMap.getCacheDirectory()).mkdirs();
            // The new path is stored in the map before the downloader starts, so the TO_PATH extra
            // below reads back this same path.
            String path = cacheMap.getNewFilePath(fromUri);
            cacheMap.setCachePath(fromUri, path);

            Intent downloadIntent = new Intent(this, FileDownloader.class);

            downloadIntent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.sampledev.ostnarutooffline.extra.TO_PATH", cacheMap.getCachePath(fromUri));
            downloadIntent.putExtra("com.sampledev.ostnarutooffline.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", autoplay);
            downloadIntent.putExtra("com.sampledev.ostnarutooffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.sampledev.ostnarutooffline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always gets OVERWRITE false, whatever the overwrite argument was.
            downloadIntent.putExtra("com.sampledev.ostnarutooffline.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");

            downloadIntent.putStringArrayListExtra("com.sampledev.ostnarutooffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

            // startForeground keeps the service running while downloads are counted. stopForeground
            // runs when the counter returns to 0. Only a started download is counted, since only
            // its result counts it down.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            // startService only queues the request, so the download's broadcasts are handled after
            // this method returns.
            startService(downloadIntent);

            addQueued(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Created lazily as an ArraySet. Adding a key that is already there leaves the set unchanged.
     */
    private void addQueued(String fromUri) {
        if (queuedFiles == null) {
            queuedFiles = new android.support.v4.util.ArraySet<>();
        }

        queuedFiles.add(fromUri);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. Its outcome arrives later through the
     * downloader receiver, which adjusts the status and counters.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.sampledev.ostnarutooffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.sampledev.ostnarutooffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.sampledev.ostnarutooffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public boolean deleteCache(final String fromUri) {
        // Only allow deletion if on the CURRENT cache-map
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Returns true once the key has a cache entry and downloads are allowed, even when the
            // path is empty and nothing changes.
            if (CachePreferences.canDownload()
                && cacheMap.hasCache(fromUri))
            {
                final String path = cacheMap.getCachePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted in the background, and the callback either resets
                        // the entry and broadcasts DELETED or broadcasts an error message.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean deleted) {
                                    if (deleted) {
                                        // These calls use the cacheMap field as it is when the
                                        // delete finishes, not as it was when the delete was
                                        // requested.
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        return true;
                    } else {
                        // A file that is already gone is reset at once, with no broadcast beyond
                        // the status change.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This and the following accessors forward to the current map. When cacheMap is null they do
     * nothing or return CacheItem.empty(), false or an empty string.
     */
    public void setDownloaded(String fromUri, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public boolean hasCache(String key) {
        if (cacheMap != null) {
            return cacheMap.hasCache(key);
        }
        return false;
    }

    public String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(key);
        }
        return "";
    }

    public void setProgress(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState value) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, value);
        }
    }
}
