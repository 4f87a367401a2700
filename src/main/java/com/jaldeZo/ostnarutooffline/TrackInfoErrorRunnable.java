/*
 * Removes the owner's getting-track-info dialog, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.jaldeZo.ostnarutooffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio609710 owner;

	TrackInfoErrorRunnable(Audio609710 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio609710.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
