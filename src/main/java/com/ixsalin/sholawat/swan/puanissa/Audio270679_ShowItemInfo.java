/*
 * Opens dialog 2 for an item using only its own title and description, with every tag field
 * blanked. Before that it removes dialog 3 and drops the track-info task and the pending item.
 */
package com.ixsalin.sholawat.swan.puanissa;

final class Audio270679_ShowItemInfo
  implements Runnable
{
  final Audio270679 activity;
  final AudioItem item;

  Audio270679_ShowItemInfo(Audio270679 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoTask();
    this.activity.clearPendingTrackInfoItem();
    this.activity.trackInfoTitle = this.item.title;
    // Empty strings replace the previous item's values, so stale artist, album or year never show.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
