/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving the activity's track-info fields unchanged.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.widget.Toast;

final class Audio270703_ShowTrackInfoError implements Runnable {

    final Audio270703 activity;

    Audio270703_ShowTrackInfoError(Audio270703 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
