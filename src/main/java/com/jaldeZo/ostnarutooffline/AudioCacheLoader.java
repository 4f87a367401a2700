/*
 * Runs on IntentService's single worker thread, so requests are handled one at a time in the order
 * they arrive, and a slow file read never blocks the caller.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache file for AudioCacheService (extra FILENAME, and MERGE_AND_DELETE when preload
 * asks). The map read is registered under the filename, where the service looks for it, and one
 * result is broadcast per request: LOADED, FILE_NOT_FOUND or ERROR, each with both extras.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.MERGE_AND_DELETE", false);

		String result;
		try {
			// registerMap runs before LOADED is broadcast, so a receiver of LOADED always finds
			// the map registered; a failed read registers nothing.
			AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
			result = "com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			result = "com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			// IllegalArgumentException comes from a state name that CacheState does not know.
			e.printStackTrace();
			result = "com.sampledev.ostnarutooffline.AudioCacheLoader.broadcast.ERROR";
		}

		Intent broadcast = new Intent(result);
		// LocalBroadcastManager matches categories as IntentFilter does: every category of the
		// intent must be in the receiver's filter, so receivers must list CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.sampledev.ostnarutooffline.extra.FILENAME", filename);
		// The merge flag goes back unchanged, so the receiver knows what the request asked for; it
		// is false when the request did not set it.
		broadcast.putExtra("com.sampledev.ostnarutooffline.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
