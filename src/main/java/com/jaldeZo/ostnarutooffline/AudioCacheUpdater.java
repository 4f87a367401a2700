/*
 * Applies a finished download to a cache file off the main thread, in IntentService's
 * one-at-a-time queue. The registered map is changed in place when one exists. Otherwise the file
 * is read, or a fresh map is used when the file is missing. The entry is marked and the map is
 * written back. The request's own extras are then returned with a SAVED or ERROR action.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one (action
 * SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY and PATH). It changes the map registered under
 * that name, as the service switches back to a registered map without reading the file, or else
 * the map in the file (a new one when there is none), and writes it to the file. One result is
 * broadcast per request, SAVED or ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT among them). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Uses the saver's notification id, so the saver and the updater share one notification
		// slot.
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.KEY");
		String path = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.PATH");

		String result;
		try {
			AudioCacheMap map = AudioCacheService.findMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the download simply starts a new map.
					map = new AudioCacheMap(null);
				}
			}
			// All three changes are made before the single write below, so the file gets them
			// together.
			map.setCachePath(key, path);
			map.setDownloaded(key, true);
			map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
			result = "com.sampledev.ostnarutooffline.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "com.sampledev.ostnarutooffline.AudioCacheUpdater.broadcast.ERROR";
		}

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so receivers get back KEY, PATH and the autoplay extras
		// unchanged.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		stopForeground(true);
	}
}
