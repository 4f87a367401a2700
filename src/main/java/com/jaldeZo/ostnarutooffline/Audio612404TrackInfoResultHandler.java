package com.jaldeZo.ostnarutooffline;

final class Audio612404TrackInfoResultHandler implements TrackInfoCallback {
	final Audio612404 owner;
	final AudioItem item;

	Audio612404TrackInfoResultHandler(Audio612404 metaactivity, AudioItem audioitem) {
		owner = metaactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata) {
		// Dialog 3 is removed before dialog 2 shows the filled fields.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null metadata still shows dialog 2, with title and description from the item and empty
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
		owner.stopBlinking();
		owner.showDialog(2);
	}
}
