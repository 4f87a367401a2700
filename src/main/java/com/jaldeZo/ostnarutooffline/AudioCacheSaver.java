/*
 * Saves one cached-audio map per request, on IntentService's single worker thread, and reports the
 * outcome through a local broadcast. onStartCommand puts the service in the foreground on the main
 * thread before the intent is queued. onHandleIntent then looks the map up in AudioCacheService's
 * registry, writes it to the named file, sends one result and leaves the foreground. Requests run
 * one at a time, in the order they were started.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under extra FILENAME to that file, and broadcasts
 * one result per request with FILENAME: SAVED, ERROR when the write fails, or CANCELLED when no
 * map is registered under the name. Started as a foreground service, it shows a small
 * notification while a request is handled.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the saver and the updater. It uses the channel that AudioCacheService,
	 * which starts both, creates in onCreate.
	 */
	static Notification buildNotification(Context context) {
		// The id must match the channel AudioCacheService creates, because on Android O and later
		// a notification posted to a missing channel is not shown.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start came from startForegroundService, so each one is answered at once.
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));
		// The super call queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(filename);

		String result;
		// No registered map means there is nothing to save, so the file is left untouched.
		if (map == null) {
			result = "com.sampledev.ostnarutooffline.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				map.write(this, filename);
				result = "com.sampledev.ostnarutooffline.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "com.sampledev.ostnarutooffline.AudioCacheSaver.broadcast.ERROR";
			}
		}

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The name is echoed so a receiver can match the result to its file.
		broadcast.putExtra("com.sampledev.ostnarutooffline.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		// Each start already entered the foreground in onStartCommand, so leaving it after every
		// request is safe while others are queued.
		stopForeground(true);
	}
}
