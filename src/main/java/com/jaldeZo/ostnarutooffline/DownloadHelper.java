/*
 * Streams one HTTP response body to disk, with progress reports and cancellation through the
 * listener. download opens the connection and rejects a bad status or a listed MIME type before
 * any byte is written. It then reports the total and copies in 8 KiB reads to a temporary part
 * file, moving it into place only after an uncancelled, complete copy. The connection is
 * disconnected on every path, including every failure.
 */
package com.jaldeZo.ostnarutooffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP download of one file. */
final class DownloadHelper {
	/**
	 * Calls arrive on the downloading thread in a fixed order: setTotalBytes once, getProgressStep
	 * once, then onProgress zero or more times.
	 */
	interface ProgressListener {
		void setTotalBytes(long totalBytes);
		int getProgressStep();
		/** Returns true to cancel. */
		boolean onProgress(long progressBytes);
	}

	private DownloadHelper() { }

	/**
	 * Fetches fromUri with a GET into file. The body goes to a ".part" file beside it, which is
	 * renamed to file only when the whole body arrived, so an error or a cancel leaves no file that
	 * FileDownloader or the cache would take for a finished download. The listener gets the total
	 * (0 when the server sends none) first, then the byte count after every getProgressStep bytes
	 * and once at the end; a true answer stops the download, deletes the part file and returns
	 * normally. A response that is not 2xx, or whose MIME type is in unacceptableMimeTypes, throws
	 * IOException with a message that names the reason and the url. acceptHeader and the list may
	 * be null.
	 */
	static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}

			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("Download failed with HTTP " + code + ": " + fromUri);
			}

			// "text/html; charset=utf-8" is compared as "text/html".
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}

			// getContentLength gives -1 when the server sends no length, so the listener then sees
			// 0.
			long totalBytes = connection.getContentLength();
			listener.setTotalBytes(totalBytes > 0 ? totalBytes : 0);
			// With a step of 0 or less, every read reports, because bytes - reported is never
			// negative.
			int step = listener.getProgressStep();

			File partFile = new File(file.getPath() + ".part");
			boolean cancelled = false;
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// The next step is measured from the last report, not from a multiple of step.
					// Example: step 100000 with full 8192-byte reads reports first at 106496 bytes
					// (13 reads), then no sooner than 206496.
					if (bytes - reported >= step) {
						reported = bytes;
						cancelled = listener.onProgress(bytes);
					}
				}
				// The last report gives the full count and a last chance to cancel.
				if (!cancelled && bytes > reported) {
					cancelled = listener.onProgress(bytes);
				}
				// Only a finished, uncancelled copy keeps the part file; an exception from read or
				// write skips this line, so the finally block deletes the part file.
				complete = !cancelled;
			} finally {
				in.close();
				out.close();
				if (!complete) {
					partFile.delete();
				}
			}

			// renameTo signals failure by returning false, not by throwing, so the result must be
			// checked here.
			if (complete && !partFile.renameTo(file)) {
				partFile.delete();
				throw new IOException("Unable to write " + file.getPath());
			}
		} finally {
			// Also runs after the status and MIME rejections, which throw before any stream is
			// opened.
			connection.disconnect();
		}
	}
}
