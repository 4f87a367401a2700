package com.jaldeZo.ostnarutooffline;

import android.os.AsyncTask;

/** SKELETON: deletes a file off the UI thread and reports the result on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	FileDeleteTask(DeleteCallback callback) { }

	@Override
	protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException("TODO"); }
}
