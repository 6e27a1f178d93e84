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
	    // Only an HTTP error status or a page without statistics keeps the stream's address; every
	    // error then ends in the toast.
	    switch(code)
	    {
	    case MetadataFetchTask.ERROR_HTTP_STATUS:
	    case MetadataFetchTask.ERROR_BAD_PAGE:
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
