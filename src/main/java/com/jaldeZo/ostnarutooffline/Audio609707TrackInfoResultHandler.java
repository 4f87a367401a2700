/*
 * Turns looked-up TrackMetadata for one AudioItem into the owner's track info fields, refreshes
 * the views and opens the track info dialog. Title and description always come from the item, and
 * artist, album and year come from the metadata. Shoutcast is always cleared.
 */
package com.jaldeZo.ostnarutooffline;

final class Audio609707TrackInfoResultHandler
  implements TrackInfoCallback
{
  final AudioItem item;
  final Audio609707 owner;

  Audio609707TrackInfoResultHandler(Audio609707 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata) {
    // The progress dialog is removed before the track info dialog is shown, so both are never open together.
    this.owner.removeDialog(Audio609707.DIALOG_GETTING_TRACK_INFO);
    this.owner.clearTrackInfo();
    this.owner.infoTitle = this.item.title;
    // Null metadata blanks the fields so the dialog never shows values left from an earlier track.
    if (metadata != null) {
      this.owner.infoArtist = metadata.artist;
      this.owner.infoAlbum = metadata.album;
      this.owner.infoYear = metadata.year;
    } else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    // Set before showDialog so the flag is already true while the dialog is being built.
    this.owner.infoDialogRequested = true;
    // resetBlink runs after the fields are set and just before the dialog opens, while the reset
    // path runs it before setting them.
    this.owner.resetBlink();
    this.owner.showDialog(Audio609707.DIALOG_TRACK_INFO);
  }
}
