package com.jaldeZo.ostnarutooffline;

final class ResetTrackRunnable implements Runnable {
	final Audio609710 owner;
	final AudioItem item;

	ResetTrackRunnable(Audio609710 metaactivity, AudioItem audioitem) {
		owner = metaactivity;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same dialog as a result with no metadata: only the item's title and description, every
		// other field empty.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.resetBlink();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
