package com.ixsalin.sholawat.swan.puanissa;

final class Audio270691_TrackInfoCallback implements TrackInfoCallback {
  final Audio270691 activity;
  final AudioItem item;

  Audio270691_TrackInfoCallback(Audio270691 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The progress dialog (3) closes before dialog 2 is shown with this item's info.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoTask();
    this.activity.infoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year, so values from a previously shown item do
    // not remain.
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    // The info fields are all set before dialog 2 is shown, so it shows this item's values.
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.clearPendingTrackInfoItem();
    this.activity.showDialog(2);
  }
}
