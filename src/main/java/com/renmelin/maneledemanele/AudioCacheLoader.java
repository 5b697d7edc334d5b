package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap and publishes it with
 * AudioCacheService.putCacheMap before it broadcasts LOADED. FILE_NOT_FOUND and ERROR report the
 * other outcomes. Every broadcast carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.renmelin.maneledemanele.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent gets no broadcast at all.
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try
        {
            // The map is published before LOADED goes out, so receivers of LOADED find it through
            // AudioCacheService.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            // Kept apart from ERROR: load throws FileNotFoundException only when the file does not
            // exist.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e)
        {
            // Parse failures arrive here as IOException, because load wraps them.
            result = "ERROR";
        }
        // For example the action ends in "AudioCacheLoader.broadcast.LOADED". Receivers' filters
        // must also accept CATEGORY_DEFAULT.
        Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(PREFIX + "extra.FILENAME", filename);
        // Echoed back as requested (false when absent), so the receiver can decide what to do with
        // the loaded map.
        done.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
