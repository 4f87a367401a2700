package com.jaldeZo.ostnarutooffline;

final class TrackInfoResultHandler implements TrackInfoCallback {
	final Audio609710 owner;
	final AudioItem item;

	TrackInfoResultHandler(Audio609710 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// The progress dialog is dismissed before the track info dialog opens with the new fields.
		owner.removeDialog(Audio609710.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the item's title and description and blank
		// artist, album and year.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetBlink();
		owner.showDialog(Audio609710.DIALOG_TRACK_INFO);
	}
}
