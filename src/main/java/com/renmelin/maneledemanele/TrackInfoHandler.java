package com.renmelin.maneledemanele;

/**
 * One callback for whichever track-info task runs, for an activity that handles them all alike:
 * onResult(1, info) with the station's info, or with ShoutcastInfo.empty() when a file's tags were
 * read; onResult(0, null) when a file had no tags; onResult(code, null) with MetadataFetchTask's
 * negative error code when a station's status page could not be had.
 */
abstract class TrackInfoHandler implements MetadataFetchTask.ResultListener, TrackInfoListener
{
    abstract void onResult(int code, ShoutcastInfo info);

    @Override
    public void onResult(ShoutcastInfo info)
    {
        onResult(1, info);
    }

    @Override
    public void onError(String url, int code)
    {
        onResult(code, null);
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        onResult(trackInfo == null ? 0 : 1, trackInfo == null ? null : ShoutcastInfo.empty());
    }
}
