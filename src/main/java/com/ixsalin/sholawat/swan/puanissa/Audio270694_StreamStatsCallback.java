package com.ixsalin.sholawat.swan.puanissa;

	final class Audio270694_StreamStatsCallback implements MetadataFetchTask.ResultCallback {
	final Audio270694 activity;
	final AudioItem item;

	Audio270694_StreamStatsCallback(Audio270694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
  
  @Override
  public final void onResult(ResultData resultData)
  {
    activity.showTrackInfo(item, resultData);
  }
  
	@Override
	public final void onError(String url, int code)
	{
	    // Only error codes -3 and -1 keep the stream's address; every error then ends in the toast.
	    switch(code)
	    {
	    case -3:
	    case -1:
	      activity.lastBadHtml = url;
	      break;
	    default:
	      break;
	    }
	    activity.clearTrackInfoTask();
	    activity.clearPendingTrackInfoItem();
	    new Audio270694_ShowTrackInfoError(activity).run();
	  }
}
