/*
 * Runs File.delete on a background thread for the first path given and passes the boolean outcome
 * to the callback on the UI thread.
 */
package com.jaldeZo.ostnarutooffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the UI thread and reports the result on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; false covers both a missing file and a delete that failed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
