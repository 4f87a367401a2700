/*
 * Polls a station's statistics page in the background and delivers the parsed counts and title.
 * doInBackground derives the page address from the stream uri, accepts only status 200, reads the
 * whole body as UTF-8 and hands it to parse. Errors go to onError directly from the worker thread,
 * while the result reaches onResult through onPostExecute on the UI thread. So a failing fetch
 * calls onError and then onResult with the empty value.
 */
package com.jaldeZo.ostnarutooffline;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's statistics page, /7.html on the stream's host and port, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A failure is reported to onError with the stream uri: -3 for an HTTP error status, -1 for a
 * page that cannot be read as statistics, -2 for any other failure. onResult always follows, on
 * the UI thread, with DownloadResult.empty() when nothing was read; a cancelled task reports
 * nothing.
 */
class ItemFetchTask extends AsyncTask<String, Void, DownloadResult> implements TrackInfoLoader {
	interface Listener {
		void onResult(DownloadResult result);
		void onError(String uri, int code);
	}

	private final Listener listener;

	ItemFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... uris) {
		String uri = uris[0];
		try {
			URL streamUrl = new URL(uri);
			// Only protocol, host and port are kept, so a stream on port 8000 at path /live asks
			// for /7.html on the same host and port. A uri without a port gives -1, which URL
			// treats as the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
			// The stations send the page only to browsers; other clients get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Only 200 is accepted; another 2xx code also reports -3.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					listener.onError(uri, -3);
					return null;
				}
				// An IOException while reading the body falls to the catch below and reports -2; a
				// body parse cannot use reports -1.
				DownloadResult result = parse(read(connection.getInputStream()));
				if (result == null) {
					listener.onError(uri, -1);
				}
				return result;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Also covers a malformed uri, since MalformedURLException is an IOException.
			listener.onError(uri, -2);
			return null;
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		// Substitutes the shared empty instance for null, so listeners can test result ==
		// DownloadResult.empty().
		listener.onResult(result != null ? result : DownloadResult.empty());
	}

	/**
	 * Reads to the end of the stream into memory and closes the stream even when a read throws.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The body is decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The statistics in the page's body, or null when the body does not hold the seven fields. */
	private static DownloadResult parse(String page) {
		// The lowercased copy only locates the tags; the substring comes from the original page,
		// so the title keeps its case. Locale.US keeps the lowercasing independent of the device
		// language.
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// 6 is the length of "<body>". Example: "<html><body>3,1,5,100,4,128,Song</body></html>"
		// yields "3,1,5,100,4,128,Song"; without both tags in that order, the whole page is used.
		String body = start != -1 && end > start ? page.substring(start + 6, end) : page;
		// The song title is last and may itself hold commas.
		String[] fields = body.trim().split(",", 7);
		// The limit of 7 leaves everything after the sixth comma in the last field. Example:
		// "3,1,5,100,4,128,A, B" gives the title "A, B", while a body with only six fields is
		// rejected.
		if (fields.length < 7) {
			return null;
		}
		DownloadResult result = new DownloadResult();
		try {
			// The page's order differs from the field order of the object: the status is the
			// second field. A single non-integer field rejects the whole page.
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.streamStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The page escapes the title as HTML, e.g. & as &amp;.
		result.streamTitle = Html.fromHtml(fields[6]).toString().trim();
		return result;
	}
}
