package com.jaldeZo.ostnarutooffline;

import android.widget.Toast;

final class Audio609707$19
  implements Runnable
{
  final Audio609707 owner;

  Audio609707$19(Audio609707 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run() {
    // The dialog is dismissed before the toast; duration 1 is Toast.LENGTH_LONG.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
