package com.ixsalin.sholawat.swan.puanissa;

final class Audio270687_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio270687 activity;
  final AudioItem item;

  Audio270687_TrackInfoCallback(Audio270687 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo tags)
  {
    // The progress dialog is closed before the info dialog opens.
    this.activity.removeDialog(Audio270687.DIALOG_GETTING_INFO);
    this.activity.clearTrackInfoTask();
    this.activity.trackInfoTitle = this.item.title;
    // Null tags blank all three tag fields. The shoutcast field is always cleared.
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
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    // The flag is set before the pending item is dropped and before the dialog is shown.
    this.activity.showingTrackInfo = true;
    this.activity.clearGettingTrackInfoItem();
    this.activity.showDialog(Audio270687.DIALOG_TRACK_INFO);
  }
}
