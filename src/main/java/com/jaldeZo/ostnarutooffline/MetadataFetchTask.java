/*
 * Reads the tags of a remote file with MediaMetadataRetriever on a background thread, then hands a
 * TrackMetadata, or null on failure, to the callback on the UI thread.
 */
package com.jaldeZo.ostnarutooffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags. The callback always gets the result on the UI thread, null when the
 * file could not be read; a cancelled task reports nothing.
 */
class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoLoader {
	private final TrackInfoCallback callback;

	MetadataFetchTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header-map form of setDataSource takes a network uri; a source it cannot open
			// throws a RuntimeException, which the catch below turns into null.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackMetadata.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs on both the success and the failure path, so the retriever's native
				// resources are freed.
				retriever.release();
			} catch (IOException e) {
				// The tags are read already.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onTrackInfo(metadata);
	}
}
