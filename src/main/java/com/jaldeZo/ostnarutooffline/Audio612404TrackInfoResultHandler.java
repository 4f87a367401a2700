package com.jaldeZo.ostnarutooffline;

final class Audio612404TrackInfoResultHandler implements TrackInfoCallback {
	final Audio612404 owner;
	final AudioItem item;

	Audio612404TrackInfoResultHandler(Audio612404 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// The progress dialog is removed before the track info dialog shows the filled fields.
		owner.removeDialog(Audio612404.UPDATING_TRACK_INFO_DIALOG);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with title and description from the item and empty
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
		owner.stopBlinking();
		owner.showDialog(Audio612404.TRACK_INFO_DIALOG);
	}
}
