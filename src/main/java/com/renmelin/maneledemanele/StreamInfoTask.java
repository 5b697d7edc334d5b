/*
 * Reads the tags of a remote audio file on a background thread with MediaMetadataRetriever. It
 * then hands the TrackInfo, or null, to the listener on the main thread through onPostExecute.
 */
package com.renmelin.maneledemanele;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file at a URL. */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first URL is read. A RuntimeException from setting the source or reading
            // the tags gives null, the same result as a file without tags.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // The finally block releases the retriever whether the read returned a result or
            // failed.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
