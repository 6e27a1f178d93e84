/*
 * Receives fetched track info, closes dialog 3 and copies the item's title and description plus
 * the track's artist, album and year into the activity. It then clears the pending item and opens
 * dialog 2.
 */
package com.ixsalin.sholawat.swan.puanissa;

	final class Audio270694_TrackInfoCallback implements TrackInfoCallback {
	final Audio270694 activity;
	final AudioItem item;

	Audio270694_TrackInfoCallback(Audio270694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);  
    activity.clearTrackInfoTask();
    activity.title = item.title;
    // A null trackInfo blanks artist, album and year rather than failing; the stream stats field
    // is blanked in both cases.
    if(trackInfo != null)
    {
      activity.artist = trackInfo.artist;
      activity.album = trackInfo.album;
      activity.year = trackInfo.year;
    }
    else
    {
      activity.artist = "";
      activity.album = "";
      activity.year = "";
    }
    activity.shoutcast = "";
    activity.description = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    
    activity.clearPendingTrackInfoItem();
    activity.showDialog(2);
  }
}
