/*
 * Opens DIALOG_TRACK_INFO for an item using only its title and description, with all tag fields
 * blank. It first removes DIALOG_GETTING_INFO and clears the track-info task and the pending item.
 */
package com.ixsalin.sholawat.swan.puanissa;

final class Audio270687_ShowItemInfo
  implements Runnable
{
  final Audio270687 activity;
  final AudioItem item;

  Audio270687_ShowItemInfo(Audio270687 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio270687.DIALOG_GETTING_INFO);
    this.activity.clearTrackInfoTask();
    this.activity.clearGettingTrackInfoItem();
    this.activity.trackInfoTitle = this.item.title;
    // Empty strings replace the previous item's values, so stale artist, album or year never show.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio270687.DIALOG_TRACK_INFO);
  }
}
