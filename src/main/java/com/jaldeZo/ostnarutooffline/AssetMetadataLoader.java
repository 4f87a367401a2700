package com.jaldeZo.ostnarutooffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a bundled file's tags and closes its descriptor. The callback always gets the result on
 * the UI thread, null when the file could not be read; a cancelled task reports nothing.
 */
class AssetMetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoLoader {
	private final TrackInfoCallback callback;

	AssetMetadataLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackMetadata.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// The tags are read already.
			}
			try {
				file.close();
			} catch (IOException e) {
				// Nothing is left to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onTrackInfo(metadata);
	}
}
