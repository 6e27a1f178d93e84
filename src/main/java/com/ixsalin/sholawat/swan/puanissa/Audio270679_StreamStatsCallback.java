package com.ixsalin.sholawat.swan.puanissa;

final class Audio270679_StreamStatsCallback
  implements MetadataFetchTask.ResultCallback
{
  final Audio270679 activity;
  final AudioItem item;

  Audio270679_StreamStatsCallback(Audio270679 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(ResultData resultData)
  {
    // On success, passes the item and the loaded info to the activity.
    this.activity.showTrackInfo(this.item, resultData);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    // Only an HTTP error status or a page without statistics keeps the stream's address; every
    // error then ends in the toast.
    case MetadataFetchTask.ERROR_HTTP_STATUS:
    case MetadataFetchTask.ERROR_BAD_PAGE:
      this.activity.lastBadHtml = url;
      break;
    default:
      break;
    }
    this.activity.clearTrackInfoTask();
    this.activity.clearPendingTrackInfoItem();
    new Audio270679_ShowTrackInfoError(this.activity).run();
  }
}
