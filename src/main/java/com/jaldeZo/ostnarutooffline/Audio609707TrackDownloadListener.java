/*
 * Fetch listener for one AudioItem. A downloaded result goes to the owner's showTrackInfo together
 * with that item. An error only records the failing uri on the owner, with no dialog or message.
 */
package com.jaldeZo.ostnarutooffline;

final class Audio609707TrackDownloadListener
  implements ItemFetchTask.Listener
{
  final AudioItem item;
  final Audio609707 owner;
  
  Audio609707TrackDownloadListener(Audio609707 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(DownloadResult result) {
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String uri, int code) {
    // Only codes -3 and -1 update lastBadHtml; all others are ignored.
    if (code == -3 || code == -1) {
      this.owner.lastBadHtml = uri;
    }
  }
}
