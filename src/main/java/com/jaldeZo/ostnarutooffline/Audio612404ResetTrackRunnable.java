package com.jaldeZo.ostnarutooffline;

final class Audio612404ResetTrackRunnable implements Runnable {
	final Audio612404 owner;
	final AudioItem item;

	Audio612404ResetTrackRunnable(Audio612404 metaactivity, AudioItem audioitem) {
		owner = metaactivity;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description; every other field is set to
		// an empty string.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.stopBlinking();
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
