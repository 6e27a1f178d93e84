/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got. No info dialog
 * opens.
 */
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
    // Closes dialog 3 first.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
