/*
 * Runs downloads one intent at a time on a background worker and reports each stage as a local
 * broadcast that carries the request's own extras. onHandleIntent reads the URI, target path and
 * options. downloadFile then holds a Wi-Fi lock while DownloadHelper writes the file, and an inner
 * listener turns progress callbacks into PROGRESS broadcasts. CANCEL intents are acted on at once
 * in onStartCommand on the main thread, which sets the volatile cancelled flags on the service and
 * the listener; the worker then skips the DOWNLOADED broadcast.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/** Provides background downloading of files and supports progress reporting and cancellation via broadcasts. */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Timestamp of the download request (passed in extra {@code com.sampledev.ostnarutooffline.extra.TIMESTAMP}).
	 */
	private volatile long timestamp;
	
	/**
	 * Url to download from (passed in extra {@code com.sampledev.ostnarutooffline.extra.FROM_URI}).
	 */
	private volatile String fromUri;
	
	/**
	 * Set from the main thread by a matching CANCEL or by onDestroy, and read on the worker after
	 * the download returns; when set, no DOWNLOADED broadcast follows.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast method can
	 * use it; these broadcasts stay inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download and read on the main thread by onStartCommand and onDestroy to
	 * stop progress reports of the download in flight; null until the first download starts.
	 */
	volatile DownloadProgressListener progressListener;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks both flags so a download still running at teardown sends no further PROGRESS and
		// no DOWNLOADED broadcast.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL is queued too; onStartCommand has handled it already.
		if ("com.sampledev.ostnarutooffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// fromUri and timestamp are written here on the worker thread and read by onStartCommand
		// to match CANCEL requests. A missing TIMESTAMP reads as 0, which turns off the timestamp
		// check there; OVERWRITE defaults to true.
		fromUri = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.sampledev.ostnarutooffline.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.sampledev.ostnarutooffline.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.sampledev.ostnarutooffline.extra.OVERWRITE", true);
		
		if (fromUri != null && toPath != null) {
			File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation wins over a finished download; onStartCommand has broadcast CANCELLED
			// already. A null result means an error was already broadcast.
			if (!cancelled && result != null)
				broadcastDownloaded(fromUri, result, intent);
		} else {
			// Reached when FROM_URI or TO_PATH is missing; the FROM_URI in this ERROR broadcast
			// can itself be null.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}
	
	/**
	 * CANCEL is handled here because intents reaching onHandleIntent queue behind the running
	 * download. A null FROM_URI cancels any download; otherwise the URI must match the current
	 * one. The CANCEL is still queued, and onHandleIntent skips it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.sampledev.ostnarutooffline.FileDownloader.action.CANCEL")) {
					String requestedUri = intent.getStringExtra("com.sampledev.ostnarutooffline.extra.FROM_URI");
					long requestTimestamp = intent.getLongExtra("com.sampledev.ostnarutooffline.extra.TIMESTAMP", 0);
					
					boolean continueProcessing = true;
					// A CANCEL older than the current request is ignored. With a request timestamp
					// of 100 and a current one of 200, 100 < 200 leaves continueProcessing false.
					// If either timestamp is 0 the check is skipped.
					if (requestTimestamp != 0 && timestamp != 0) {
						if (requestTimestamp < timestamp)
							continueProcessing = false;
					}
					
					// An empty FROM_URI never matches. The CANCELLED broadcast carries the current
					// fromUri, which is null before the first request has been read.
					if (requestedUri == null || (requestedUri.length() > 0 && requestedUri.equals(fromUri) && continueProcessing)) {
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;
						broadcastCancelled(fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		
		// The base call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File file = new File(toPath);
			
			// A directory target gets a file name guessed from the URL; a null guess throws
			// instead of downloading.
			if (file.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				file = new File(file, filename);
			}
			
			// With overwrite off and the file already present, nothing is downloaded and the
			// existing file is returned, so onHandleIntent still broadcasts DOWNLOADED for it.
			if (overwrite || !file.exists()) {
				WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try {
					if (wifiLock != null) {
						// The lock is not reference counted, so the one release in finally frees
						// it. If acquire is unsupported, the download goes ahead without the lock.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					
					broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);
					
					// Built from a copy of the request intent so every PROGRESS broadcast carries
					// the caller's extras.
					progressListener = new FileDownloader.DownloadProgressListener(fromUri, new Intent(originalIntent));
					DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException is reported as ERROR with its message, which may be null, and
					// null is returned; finally still releases the lock.
					broadcastError(fromUri, e.getMessage(), originalIntent);
					return null;
				} finally {
					if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
				return file;
			} else
				return file;
		} else
			return null;
	}
	
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.ostnarutooffline.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The caller's extras are copied first, so the FROM_URI and TO_PATH set next override any
		// values under the same keys.
		if (originalIntent != null)
			intent.putExtras(originalIntent);
		
		intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.sampledev.ostnarutooffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String fromUri, File toFile, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.ostnarutooffline.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null)
			intent.putExtras(originalIntent);
		
		intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
		// TO_PATH here is the resolved absolute file, which differs from the requested path when
		// that path was a directory.
		intent.putExtra("com.sampledev.ostnarutooffline.extra.TO_PATH", toFile.getAbsolutePath());
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.ostnarutooffline.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null)
			intent.putExtras(originalIntent);
		
		intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.ostnarutooffline.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null)
			intent.putExtras(originalIntent);
		
		intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.sampledev.ostnarutooffline.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Turns progress callbacks for one download into PROGRESS broadcasts and returns the cancel
	 * flag from each callback.
	 */
	private final class DownloadProgressListener implements DownloadHelper.ProgressListener {
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		// Set from the main thread and read on the worker thread, hence volatile.
		volatile boolean cancelled;
		
		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final int getProgressStep() {
			// The step is 5% of the total size but at least 2 MiB. A 100 MiB file gives 5,242,880
			// bytes. A 10 MiB file gives 524,288, so 2,097,152 is used instead. While totalBytes
			// is still 0 the step is 2 MiB, and the int cast caps very large products at
			// Integer.MAX_VALUE.
			return Math.max((int) (this.totalBytes * 0.05), 2048 * 1024);
		}
		
		@Override
		public final boolean onProgress(long progressBytes)	{
			// Once cancelled, no broadcast is sent and true is returned.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.sampledev.ostnarutooffline.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				if (originalIntent != null)
					intent.putExtras(originalIntent);
				
				intent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", fromUri);
				intent.putExtra("com.sampledev.ostnarutooffline.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("com.sampledev.ostnarutooffline.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			// Until this is called totalBytes stays 0, and 0 is what PROGRESS broadcasts send as
			// TOTAL_BYTES.
			this.totalBytes = totalBytes;
		}
	}
}
