package com.ixsalin.sholawat.swan.puanissa;

final class Audio270687$17
  implements TrackTagsListener
{
  final Audio270687 activity;
  final AudioItem item;

  Audio270687$17(Audio270687 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTagsRead(TrackTags tags)
  {
    // Dialog 3 is closed before dialog 2 opens.
    this.activity.removeDialog(3);
    Audio270687.access$5100(this.activity);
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
    Audio270687.access$4900(this.activity);
    // The flag is set before access$5300 and before the dialog is shown.
    this.activity.showingTrackInfo = true;
    Audio270687.access$5300(this.activity);
    this.activity.showDialog(2);
  }
}
