package com.jaldeZo.ostnarutooffline;

final class Audio609707$16
  implements ItemFetchTask.Listener
{
  final AudioItem item;
  final Audio609707 owner;
  
  Audio609707$16(Audio609707 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(DownloadResult result) {
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String message, int status) {
    // Only statuses -3 and -1 update statusMessage; all others are ignored.
    if (status == -3 || status == -1) {
      this.owner.statusMessage = message;
    }
  }
}
