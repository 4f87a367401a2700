/*
 * Closes the getting-track-info dialog and opens the track info dialog for one AudioItem, filled
 * only with that item's title and description. It writes straight into the owning screen's fields
 * and then has the screen refresh its views.
 */
package com.jaldeZo.ostnarutooffline;

final class Audio609707ResetTrackRunnable
  implements Runnable
{
  final AudioItem item;
  final Audio609707 owner;

  Audio609707ResetTrackRunnable(Audio609707 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // Same as the metadata path, but every field except title and description is left empty.
    this.owner.removeDialog(Audio609707.DIALOG_GETTING_TRACK_INFO);
    this.owner.clearTrackInfo();
    this.owner.resetBlink();
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.infoDialogRequested = true;
    this.owner.showDialog(Audio609707.DIALOG_TRACK_INFO);
  }
}
