package com.ixsalin.sholawat.swan.puanissa;

final class Audio270687_StreamStatsCallback
  implements MetadataFetchTask.ResultCallback
{
  final Audio270687 activity;
  final AudioItem item;

  Audio270687_StreamStatsCallback(Audio270687 audio, AudioItem audioItem)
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
    // Only an HTTP error status or a page without statistics keeps the stream's address. Other
    // errors are ignored.
    case MetadataFetchTask.ERROR_HTTP_STATUS:
    case MetadataFetchTask.ERROR_BAD_PAGE:
      this.activity.lastBadHtml = url;
      break;
    default:
      break;
    }
  }
}
