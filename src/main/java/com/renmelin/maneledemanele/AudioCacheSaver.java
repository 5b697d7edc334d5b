/*
 * Each start intent is handled in turn by onHandleIntent, which looks up the map AudioCacheService
 * published under FILENAME, writes it with AudioCacheMap.save and reports the outcome as a local
 * broadcast. onCreate puts the service in the foreground through goForeground, and onDestroy
 * removes that notification once the queued intents are done. AudioCacheUpdater uses goForeground
 * too, with its own notification id.
 */
package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME (AudioCacheService.getCacheMap)
 * to the app file of that name. Broadcasts SAVED, CANCELLED when no map is published any more,
 * or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Broadcast actions and extra names are built from this prefix, so receivers must use the same
     * strings.
     */
    private static final String PREFIX = "com.renmelin.maneledemanele.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the cache file services go to the foreground at once,
     * on the audio cache's notification channel.
     */
    static void goForeground(Service service, int id)
    {
        // Notification channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // The id picks which notification this service owns, so the saver's and the updater's
        // notifications can show side by side.
        service.startForeground(id, notification);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        goForeground(this, R.id.audio_cache_saver_notification);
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
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Starts as ERROR, and only a successful save changes it.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null)
        {
            // With no file named there is nothing to cancel, so this is ERROR; a named file whose
            // map is no longer published is CANCELLED.
            result = filename == null || filename.isEmpty() ? "ERROR" : "CANCELLED";
        }
        else
        {
            try
            {
                map.save(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // reported as ERROR
            }
        }
        // The action ends in the result, for example PREFIX + "AudioCacheSaver.broadcast.SAVED".
        Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
