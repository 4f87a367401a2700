/*
 * Passes a fetch result for its item to owner.showTrackInfo; on error code -3 or -1 it stores the
 * uri in owner.lastBadHtml, and -2 or any other code is ignored.
 */
package com.jaldeZo.ostnarutooffline;

final class TrackDownloadListener implements ItemFetchTask.Listener {
	final Audio609710 owner;
	final AudioItem item;

	TrackDownloadListener(Audio609710 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = uri;
			break;
		case -2:
		default:
			break;
		}
	}
}
