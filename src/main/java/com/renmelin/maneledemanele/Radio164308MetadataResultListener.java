package com.renmelin.maneledemanele;

/**
 * Listener for the result of a track info request. On failure codes -3 and -1
 * the received text is kept.
 */
final class Radio164308MetadataResultListener implements MetadataFetchTask.ResultListener {
    @Override
    public final void onResult(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // Other failure codes leave lastBadUrl as it was, so it may still hold the text from an
        // earlier failure.
        switch (reason) {
            case -3: {
                outer.lastBadUrl = html;
                break;
            }
            case -1: {
                outer.lastBadUrl = html;
                break;
            }
        }
    }

    final Radio164308 outer;

    Radio164308MetadataResultListener(Radio164308 paramRadio164308, AudioItem paramAudioItem) {
        outer = paramRadio164308;
        item = paramAudioItem;
    }

    final AudioItem item;
}
