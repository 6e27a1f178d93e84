/*
 * A Runnable that opens the track-info dialog using only the item's own title and description. It
 * clears the pending lookup, blanks artist, album, year and shoutcast, resets the scroll to the
 * top, then removes dialog 3 and shows dialog 2.
 */
package com.ixsalin.sholawat.swan.puanissa;

final class Audio270703_ShowItemInfo implements Runnable {

    final Audio270703 activity;
    final AudioItem item;

    Audio270703_ShowItemInfo(Audio270703 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
