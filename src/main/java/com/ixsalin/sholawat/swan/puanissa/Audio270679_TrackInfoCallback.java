/*
 * Callback for one track-info lookup. When tags arrive, it closes dialog 3, clears the activity's
 * lookup task and fills the activity's track-info fields: the item's title and description, plus
 * the tag artist, album and year, which are blank when there are no tags. It then resets the
 * scroll and opens dialog 2.
 */
package com.ixsalin.sholawat.swan.puanissa;

final class Audio270679_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio270679 activity;
  final AudioItem item;

  Audio270679_TrackInfoCallback(Audio270679 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo tags)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoTask();
    this.activity.trackInfoTitle = this.item.title;
    if (tags != null)
    {
      this.activity.trackInfoArtist = tags.artist;
      this.activity.trackInfoAlbum = tags.album;
      this.activity.trackInfoYear = tags.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // trackInfoShoutcast is cleared on every call, so no value from an earlier lookup carries over
    // into this dialog.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    // The flag is set before the pending item is dropped and before the dialog is shown.
    this.activity.showingTrackInfo = true;
    this.activity.clearPendingTrackInfoItem();
    this.activity.showDialog(2);
  }
}
