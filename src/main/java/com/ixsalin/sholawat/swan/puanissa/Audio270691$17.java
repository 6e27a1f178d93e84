package com.ixsalin.sholawat.swan.puanissa;

final class Audio270691$17 implements TrackInfoCallback {
  final /* synthetic */ Audio270691 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio270691$17(Audio270691 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 and the progress dialog close before dialog 2 is shown with this item's info.
    this.this$0.removeDialog(3);
    this.this$0.dismissProgressDialog();
    this.this$0.infoTitle = this.val$item.title;
    // A null trackInfo blanks artist, album and year, so values from a previously shown item do
    // not remain.
    if (trackInfo != null) {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoYear = trackInfo.year;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    // The info fields are all set before updateInfoDialog so the dialog shows this item's values.
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.updateInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.removeInfoDialog();
    this.this$0.showDialog(2);
  }
}
