package com.renmelin.maneledemanele;

/**
 * Listener for the result of a track info request. On failure codes -3 and -1
 * the stream URL is kept.
 */
final class Radio164308MetadataResultListener implements MetadataFetchTask.ResultListener {
    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int reason) {
        // Other failure codes leave lastBadUrl as it was, so it may still hold the URL from an
        // earlier failure.
        switch (reason) {
            case -3: {
                radio.lastBadUrl = url;
                break;
            }
            case -1: {
                radio.lastBadUrl = url;
                break;
            }
        }
    }

    final Radio164308 radio;

    Radio164308MetadataResultListener(Radio164308 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final AudioItem item;
}
