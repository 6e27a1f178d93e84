package com.ixsalin.sholawat.swan.puanissa;

	final class Audio270694_ShowItemInfo implements Runnable {
	final Audio270694 activity;
	final AudioItem item;

	Audio270694_ShowItemInfo(Audio270694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
  
  @Override
  public final void run()
  {
    // Same sequence as Audio270694_TrackInfoCallback with no track info: every metadata field except
    // title and description is blanked.
    activity.removeDialog(3);
    activity.clearTrackInfoTask();
    
    activity.clearPendingTrackInfoItem();
    activity.title = item.title;
    activity.artist = "";
    activity.album = "";
    activity.year = "";
    activity.shoutcast = "";
    activity.description = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
