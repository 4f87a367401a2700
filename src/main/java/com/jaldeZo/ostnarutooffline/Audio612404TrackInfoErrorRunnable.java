package com.jaldeZo.ostnarutooffline;

import android.widget.Toast;

final class Audio612404TrackInfoErrorRunnable implements Runnable {
	final Audio612404 owner;

	Audio612404TrackInfoErrorRunnable(Audio612404 metaactivity) {
		owner = metaactivity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
