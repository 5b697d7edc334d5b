package com.renmelin.maneledemanele;

final class TrackInfoMetadataListener implements MetadataFetchTask.ResultListener {
    final Radio164300 radio;
    final AudioItem item;
    TrackInfoMetadataListener(Radio164300 outer, AudioItem track) {
        radio = outer;
        item = track;
    }
    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the stream URL in lastBadUrl; other codes are
        // ignored.
        if(errorCode == -3 || errorCode == -1) {
            radio.lastBadUrl = url;
        }
    }
}
