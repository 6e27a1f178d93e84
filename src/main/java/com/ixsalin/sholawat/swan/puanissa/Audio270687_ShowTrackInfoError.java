package com.ixsalin.sholawat.swan.puanissa;

import android.widget.Toast;

final class Audio270687_ShowTrackInfoError
  implements Runnable
{
  final Audio270687 activity;

  Audio270687_ShowTrackInfoError(Audio270687 audio)
  {
    this.activity = audio;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 first. 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
