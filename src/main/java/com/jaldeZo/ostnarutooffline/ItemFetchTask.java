package com.jaldeZo.ostnarutooffline;

import android.os.AsyncTask;

/** SKELETON: fetches a live stream's statistics page. */
class ItemFetchTask extends AsyncTask<String, Void, DownloadResult> implements TrackInfoLoader {
	interface Listener {
		void onResult(DownloadResult result);
		void onError(String uri, int code);
	}

	ItemFetchTask(Listener listener) { }

	@Override
	protected DownloadResult doInBackground(String... uris) { throw new UnsupportedOperationException("TODO"); }
}
