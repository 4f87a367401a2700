package com.jaldeZo.ostnarutooffline;

final class Audio612404ResetTrackRunnable implements Runnable {
	final Audio612404 owner;
	final AudioItem item;

	Audio612404ResetTrackRunnable(Audio612404 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the item's title and description; every other field is set to
		// an empty string.
		owner.removeDialog(Audio612404.UPDATING_TRACK_INFO_DIALOG);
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
		owner.showDialog(Audio612404.TRACK_INFO_DIALOG);
	}
}
