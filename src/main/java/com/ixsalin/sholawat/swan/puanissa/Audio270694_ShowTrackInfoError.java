/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.widget.Toast;

	final class Audio270694_ShowTrackInfoError implements Runnable {
	final Audio270694 activity;
	
	Audio270694_ShowTrackInfoError(Audio270694 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
