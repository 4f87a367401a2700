package com.jaldeZo.ostnarutooffline;

final class TrackInfoResultHandler implements TrackInfoCallback {
	final Audio609710 owner;
	final AudioItem item;

	TrackInfoResultHandler(Audio609710 metaactivity, AudioItem audioitem) {
		owner = metaactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata) {
		// Dialog 3 is dismissed before dialog 2 is opened with the new fields.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with the item's title and description and blank
		// artist, album and year.
		if (trackmetadata != null) {
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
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
		owner.showDialog(2);
	}
}
