package com.ixsalin.sholawat.swan.puanissa;

import android.widget.Toast;

final class Audio270679_ShowTrackInfoError
  implements Runnable
{
  final Audio270679 activity;

  Audio270679_ShowTrackInfoError(Audio270679 audio)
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
