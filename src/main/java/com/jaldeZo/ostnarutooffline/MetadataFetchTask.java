package com.jaldeZo.ostnarutooffline;

import android.os.AsyncTask;

/** SKELETON: reads a remote file's tags. */
class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoLoader {
	MetadataFetchTask(TrackInfoCallback callback) { }

	@Override
	protected TrackMetadata doInBackground(String... uris) { throw new UnsupportedOperationException("TODO"); }
}
