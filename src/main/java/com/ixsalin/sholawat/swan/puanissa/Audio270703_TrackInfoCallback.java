/*
 * Takes the result of a track-info lookup, fills the activity's track-info fields from it, then
 * removes dialog 3 and shows dialog 2. A null TrackInfo still opens the dialog, with artist, album
 * and year blank; the item's title and description are used either way, and the scroll resets to
 * the top.
 */
package com.ixsalin.sholawat.swan.puanissa;

final class Audio270703_TrackInfoCallback implements TrackInfoCallback {

    final Audio270703 activity;
    final AudioItem item;

    Audio270703_TrackInfoCallback(Audio270703 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
