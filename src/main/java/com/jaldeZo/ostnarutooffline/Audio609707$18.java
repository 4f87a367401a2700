package com.jaldeZo.ostnarutooffline;

final class Audio609707$18
  implements Runnable
{
  final AudioItem item;
  final Audio609707 owner;

  Audio609707$18(Audio609707 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // Same as the metadata path, but every field except title and source is left empty.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.resetBlink();
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoSource = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.infoDialogRequested = true;
    this.owner.showDialog(2);
  }
}
