/*
 * Ends a failed track-info fetch: removes the activity's dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.widget.Toast;

final class Audio270691_ShowTrackInfoError implements Runnable {
  final Audio270691 activity;

  Audio270691_ShowTrackInfoError(Audio270691 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
