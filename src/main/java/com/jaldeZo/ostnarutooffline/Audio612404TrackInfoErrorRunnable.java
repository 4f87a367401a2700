/*
 * Removes the owner's updating dialog, then shows a long toast telling the user the track info
 * could not be fetched.
 */
package com.jaldeZo.ostnarutooffline;

import android.widget.Toast;

final class Audio612404TrackInfoErrorRunnable implements Runnable {
	final Audio612404 owner;

	Audio612404TrackInfoErrorRunnable(Audio612404 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio612404.UPDATING_TRACK_INFO_DIALOG);
		// The progress dialog is dismissed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
