/*
 * Opens the track info dialog for an item without fetched metadata: after the progress dialog is
 * removed, the info cleared and the blink reset, only title and description come from the item and
 * the other fields are set to empty strings.
 */
package com.jaldeZo.ostnarutooffline;

final class ResetTrackRunnable implements Runnable {
	final Audio609710 owner;
	final AudioItem item;

	ResetTrackRunnable(Audio609710 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio609710.DIALOG_GETTING_TRACK_INFO);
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
		owner.showDialog(Audio609710.DIALOG_TRACK_INFO);
	}
}
