package com.ixsalin.sholawat.swan.puanissa;

final class Audio270679$16
  implements TrackInfoLoader.Callback
{
  final Audio270679 activity;
  final AudioItem item;

  Audio270679$16(Audio270679 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    // On success, passes the item and the loaded info to the activity.
    Audio270679.access$3100(this.activity, this.item, trackInfo);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    // Only codes -3 and -1 keep the returned html. Other errors are ignored.
    case -3:
    case -1:
      this.activity.lastTrackInfoHtml = html;
      break;
    default:
      break;
    }
  }
}
