package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY cached at PATH) in the cache file AUDIO_CACHE_FILENAME: in its
 * map when AudioCacheService holds one, else in the file itself, and saves the file. Broadcasts
 * SAVED (with the request's extras, PATH, AUTOPLAY and AUTOPLAY_INTENT among them), CANCELLED
 * when that cache file no longer exists, or ERROR, each with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.renmelin.maneledemanele.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is ignored and gets no broadcast.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        // A missing file name, key or path gives ERROR. An empty path gives the file name "", and
        // isInCache stays false for that key.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null)
        {
            try
            {
                // A published map is changed in place, so its listeners hear of the download and a
                // later save of that map still holds it.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                {
                    map = AudioCacheMap.load(this, filename);
                }
                // Only the file's name is kept; getFilePath rebuilds the path in the cache folder,
                // so PATH has to lie in that folder.
                map.setFileName(key, new File(path).getName());
                // setDownloaded tells statusCallback the old state. setStatus then tells it
                // DOWNLOADED, so listeners end on DOWNLOADED.
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            }
            catch (FileNotFoundException e)
            {
                // The cache file is gone (merged away or deleted): nothing to record the download in.
                result = "CANCELLED";
            }
            catch (IOException | RuntimeException e)
            {
                result = "ERROR";
            }
        }
        Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, KEY included, goes back with the broadcast.
        if (intent.getExtras() != null)
        {
            done.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
