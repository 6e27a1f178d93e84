package com.ixsalin.sholawat.swan.puanissa;

/**
 * Forwards a metadata result to the activity for the given item.
 */
final class Audio270703_StreamStatsCallback implements MetadataFetchTask.ResultCallback {

    final Audio270703 activity;
    final AudioItem item;

    Audio270703_StreamStatsCallback(Audio270703 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ResultData result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only an HTTP error status or a page without statistics stores the stream's address as
        // lastBadHtml. Other error codes are ignored.
        switch (code) {
            default:
                break;

            case MetadataFetchTask.ERROR_HTTP_STATUS:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                activity.lastBadHtml = url;
                break;
        }
    }
}
