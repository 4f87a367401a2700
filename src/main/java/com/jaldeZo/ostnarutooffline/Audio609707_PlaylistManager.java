/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each result as
 * a local broadcast. Progress is kept as a PlaylistStatus, both in a field and in private
 * SharedPreferences under "STATUS", so other components can read it without an instance.
 * onHandleIntent dispatches on the LOAD, EXPAND, SAVE and CANCEL actions. The static
 * currentPlaylist links these steps: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so
 * a load or setCurrentPlaylist must come first. Cancellation is applied in onStartCommand, which
 * runs before the intent is queued, so work already running can see it.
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

public class Audio609707_PlaylistManager extends IntentService
{
  /**
   * Set only by a CANCEL intent and never reset for this instance, so later LOAD or EXPAND intents
   * handled by the same instance end as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced for each expansion and kept in a field so onStartCommand and onDestroy, on the main
   * thread, can cancel it while the worker runs.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives any one service instance and is shared with other components through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Holds the last value written by setStatus; error and not-loaded broadcasts report it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio609707_PlaylistManager() {
    super("Audio609707_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist of any age. An intent without that
   * extra gets one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.action.LOAD", null, context, Audio609707_PlaylistManager.class);
    intent.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null unless loading succeeds and the age check passes. The time is taken before
   * loading, and age is that time minus savedAt. For example, with a max age of 86,400,000 ms and
   * a playlist saved 90,000,000 ms ago, the status becomes STALE and the result is null. A savedAt
   * in the future gives a negative age, which is also STALE unless max age is non-positive.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // On cancel this returns null and leaves the status as the caller set it; a failure sets
        // ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasError())) {
          long age = now - this.loader.savedAt;
          // a non-positive maximum age accepts a playlist of any age
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
            playlist = this.loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist here, before onHandleIntent sends the
            // PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (this.loader.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException notFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Gives UNKNOWN when no status has been stored. The stored string comes from setStatus as an
   * enum name, so valueOf maps it back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Every action and broadcast string here starts with this prefix. The extra keys use a different
   * prefix, without the Audio609707 segment.
   */
  public static String getActionPrefix() {
    return "com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
   * ERROR broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast that carries the file
   * name.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field is set first because broadcastError reads it. commit() writes synchronously, so a
   * readStatus call made right after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so each caller sets the status before calling this.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      broadcast.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The static status queries read the persisted value. They need only a context, and they reflect
   * the last status written even when no instance is running.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * An in-flight load is marked cancelled unless a save is under way, so a save is left to finish.
   * The expander is cancelled both while expanding and once done.
   */
  public void onDestroy() {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isExpanding()) || (this.expander.isDone()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.FILENAME");
        // Without the extra, the max age defaults to one day.
        long maxAgeMillis = intent.getLongExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
        if ((fileName != null) && (!"".equals(fileName))) {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Checked after loading returns. A CANCEL from onStartCommand, a cancelled loader, or an
          // expander cancelled earlier in this instance all turn the result into
          // CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so receivers calling
              // getCurrentPlaylist get the new playlist.
              currentPlaylist = playlist;
              broadcast.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.FILENAME", fileName);
              broadcast.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, as set by
            // loadPlaylist.
            broadcast.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // Reached when the file name extra is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from whatever currentPlaylist holds. If it is null, the result is
        // ERROR_EXPANDING with no file name or id in the broadcast.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          int filesResId = intent.getIntExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name passes this check. The later savePlaylist call then rejects it, which
          // gives ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }

          Playlist expandedPlaylist = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expanded playlist keeps the source's id and name, and the next lines copy its
              // folder and owner class name.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.folder = sourcePlaylist.folder;
                this.expander.ownerClassName = sourcePlaylist.ownerClassName;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // The expander is cancelled when a CANCEL intent arrives during expand(). That outcome
          // is reported with the source playlist's id.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // Order here: status EXPANDED, then AudioService is notified, then currentPlaylist is
          // replaced and the broadcast sent. The optional save comes last, which moves the status
          // on to SAVED or ERROR_SAVING.
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.sampledev.ostnarutooffline.PlaylistManager.extra.FILENAME"));
      } else if ("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation already happened in onStartCommand, so the queued CANCEL intent has nothing
        // left to do.
        return;
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
   * already running on the worker. The intent is still passed to super afterwards.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ("com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
