package com.ixsalin.sholawat.swan.puanissa;

final class Audio270691_StreamStatsCallback implements MetadataFetchTask.ResultCallback {
  final Audio270691 activity;
  final AudioItem item;

  Audio270691_StreamStatsCallback(Audio270691 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ResultData resultData) {
    this.activity.showTrackInfo(this.item, resultData);
  }

  @Override
  public final void onError(String url, int code) {
    // Only an HTTP error status or a page without statistics keeps the stream's address in
    // lastBadHtml; every error then ends in the toast.
    switch (code) {
    case MetadataFetchTask.ERROR_HTTP_STATUS:
    case MetadataFetchTask.ERROR_BAD_PAGE:
      this.activity.lastBadHtml = url;
      break;
    default:
      break;
    }
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackInfoItem = null;
    new Audio270691_ShowTrackInfoError(this.activity).run();
  }
}
