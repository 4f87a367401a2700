package com.jaldeZo.ostnarutooffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio609710 owner;

	TrackInfoErrorRunnable(Audio609710 metaactivity) {
		owner = metaactivity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG, so the message stays up longer.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
