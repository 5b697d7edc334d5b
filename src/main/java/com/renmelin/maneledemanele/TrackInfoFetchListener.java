package com.renmelin.maneledemanele;

/**
 * Receives the metadata fetch result for a single item of the radio screen.
 */
final class TrackInfoFetchListener implements MetadataFetchTask.ResultListener
{
    final Radio164307 radio;

    final AudioItem item;


    TrackInfoFetchListener(Radio164307 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
        // Only codes -3 and -1 keep the URL for later use; other error codes are ignored.
        case -3:
        case -1:
            radio.lastBadUrl = url;
        }
    }
}
