/*
 * doInBackground reads the tags of one asset with MediaMetadataRetriever and TrackInfo.read, and
 * onPostExecute hands the result, a TrackInfo or null, to the listener given at construction.
 */
package com.renmelin.maneledemanele;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset file through its descriptor, which it closes when done. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read; any others passed in are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length limit the retriever to this asset's bytes inside the app package.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            // An unreadable file yields null, so the listener gets null instead of tags.
            return null;
        }
        finally
        {
            try
            {
                // The retriever is released before the descriptor is closed.
                retriever.release();
                file.close();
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
