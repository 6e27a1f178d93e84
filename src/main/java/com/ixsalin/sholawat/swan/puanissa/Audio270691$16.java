package com.ixsalin.sholawat.swan.puanissa;

final class Audio270691$16 implements MetadataFetchTask.ResultCallback {
  final /* synthetic */ Audio270691 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio270691$16(Audio270691 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onResult(ResultData resultData) {
    this.this$0.showTrackInfo(this.val$item, resultData);
  }

  @Override
  public final void onError(String message, int errno) {
    // Only errno -1 and -3 keep the stream's address in lastBadHtml; every error then ends in the toast.
    switch (errno) {
    case -3:
    case -1:
      this.this$0.lastBadHtml = message;
      break;
    default:
      break;
    }
    this.this$0.trackInfoTask = null;
    this.this$0.gettingTrackInfo = null;
    new Audio270691$19(this.this$0).run();
  }
}
