package com.ixsalin.sholawat.swan.puanissa;

final class Audio270691$18 implements Runnable {
  final /* synthetic */ Audio270691 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio270691$18(Audio270691 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void run() {
    // Gives the same dialog as a null TrackInfo, but without any fetch. Artist, album, year and
    // shoutcast are always blank.
    this.this$0.removeDialog(3);
    this.this$0.dismissProgressDialog();
    this.this$0.removeInfoDialog();
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.updateInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
