package com.ixsalin.sholawat.swan.puanissa;

	final class Audio270694$16 implements ResultLoader.ResultCallback {
	final Audio270694 activity;
	final AudioItem item;

	Audio270694$16(Audio270694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
  
  @Override
  public final void onResult(ResultData resultData)
  {
    Audio270694.access$3100(activity, item, resultData);
  }
  
	@Override
	public final void onError(String errorMessage, int id)
	{
	    // Only error ids -3 and -1 keep the message on the activity. Every other id is dropped
	    // without any notice.
	    switch(id)
	    {
	    case -3:
	    case -1:
	      activity.errorMessage = errorMessage;
	      break;
	    default:
	      break;
	    }
	  }
}
