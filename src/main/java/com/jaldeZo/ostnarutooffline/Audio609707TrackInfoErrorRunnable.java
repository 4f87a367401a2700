/*
 * Handles a failed track info lookup: it closes the getting-track-info dialog on the owner and
 * shows a long toast saying the track info could not be got.
 */
package com.jaldeZo.ostnarutooffline;

import android.widget.Toast;

final class Audio609707TrackInfoErrorRunnable
  implements Runnable
{
  final Audio609707 owner;

  Audio609707TrackInfoErrorRunnable(Audio609707 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run() {
    // The dialog is dismissed before the toast.
    this.owner.removeDialog(Audio609707.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
