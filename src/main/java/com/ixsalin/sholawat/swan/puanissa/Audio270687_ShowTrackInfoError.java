/*
 * Reports a failed track-info fetch by removing DIALOG_GETTING_INFO and showing a long toast. It
 * touches no task, item or info field.
 */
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
    // Closes the progress dialog first.
    this.activity.removeDialog(Audio270687.DIALOG_GETTING_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
