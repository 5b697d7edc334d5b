/*
 * Keeps one AudioCacheMap as the active cache index and switches it by filename. Loading, saving,
 * downloading and post-download updates are handed to separately started services
 * (AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater). Those services report
 * back through local broadcasts, which four inner receivers registered in onCreate turn into map
 * changes and into the service's own AudioCache broadcasts. A static filename-keyed registry hands
 * the map to the saver and is read again once a load reports LOADED. Downloads are tracked by
 * downloadingFiles and the activeDownloads counter; when the count falls to zero, a changed map is
 * saved and the foreground notification is dropped.
 */
package com.renmelin.maneledemanele;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaybackHelper {
    /**
     * Static, so every instance in the process shares it. It is created lazily by putCacheMap and,
     * being a ConcurrentHashMap, cannot hold null keys or values, which is why putCacheMap filters
     * both.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file whose map is held in cacheMap. It starts empty, and switchTo treats
     * an empty name as "no file chosen yet", merging into the first file switched to.
     */
    private String currentFilename = "";
    /**
     * A filename waiting for a load. Each saver result handler starts its loader once the pending
     * save ends, and startLoader clears it when that name is loaded.
     */
    private String pendingFilename = "";
    /**
     * Filename of the load in flight; startLoader refuses a second request for the same name. It
     * stays null until onCreate sets it to empty, and loader results reset it to empty.
     */
    private String loadingFilename;
    /**
     * Filename of the save in flight. startSaver drops a second save for the same name, and saver
     * broadcasts whose filename differs from it are ignored.
     */
    private String pendingSaveFilename;
    /**
     * Each receiver field doubles as a registered flag: onCreate registers only when it is null,
     * and onDestroy unregisters and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose downloads were started here or reported as DOWNLOADING. The set is reset to null
     * whenever it empties, so null means nothing is being downloaded.
     */
    private Set<String> downloadingFiles;
    /**
     * Optional outside listener; cacheListener forwards every status change to it when it is set.
     */
    private StatusCallback callback;
    /**
     * Millisecond timestamps compared by isModified. saveStartTime is taken when a save starts and
     * copied into lastSaveTime only on SAVED, so a change made during the save still counts.
     * Example: save starts at 1000, a status change at 1500, SAVED arrives; lastSaveTime becomes
     * 1000 < 1500, so the map is still modified.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    /**
     * Incremented once per download that startDownload launches and decremented by the result
     * receivers. It is clamped at zero, and reaching zero triggers saveIfModified and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Assigned first thing in onCreate. Every broadcast helper and cacheListener dereference it,
     * so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    // Callbacks
    private AudioCacheMap.FileDeleteCallback mapListener = (key, path, success) -> {
        // The map reports file deletions here. Success becomes a DELETED broadcast with key and
        // path; failure becomes an ERROR broadcast carrying the key and a message built from the
        // path.
        if(success) {
            broadcastDeleted(key, path);
        }else{
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initialisers run before onCreate, so this map has the delete callback but no
     * statusCallback until onCreate installs cacheListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * A null or empty filename is ignored. Passing a null map removes the entry instead of storing
     * it, since the ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // Stores the in-memory map under its filename, or removes it when the map is null
        if(filename!=null && filename.length()>0) {
            if(cacheMaps==null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps!=null) {
                if(cacheMap!=null) {
                    cacheMaps.put(filename, cacheMap);
                }else{
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before anything has been stored, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns the in-memory map stored under the filename, if any
        AudioCacheMap cacheMap = null;
        if(filename!=null && filename.length()>0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * completed save. startSaver still drops the call if a save of that file is already pending.
     */
    private void saveIfModified() {
        if(isModified()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records a "notfound_"-prefixed boolean in this class's private preferences. mergeAndDelete
     * checks that flag to avoid loading the same file again. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            SharedPreferences sharedPref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }

        }
    }

    /**
     * Installed as statusCallback on each map the service makes current. Each change stamps
     * lastChangeTime, so the next isModified is true, then broadcasts STATUS_CHANGE with the
     * state's enum name and key, then notifies callback.
     */
    private PlaybackHelper.StatusCallback cacheListener = new PlaybackHelper.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renmelin.maneledemanele.extra.STATUS", status.name());
            intent.putExtra("com.renmelin.maneledemanele.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(callback!=null) {
                callback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Only the filename travels in the intent, so the map is first placed in the static registry
     * under that name for AudioCacheSaver to pick up. A save of a name already pending is dropped
     * until the saver reports. startForegroundService obliges the saver on Android O and later to
     * call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if(filename!=null && filename.length()>0) {
            if(cacheMap!=null) {
                if (!filename.equals(pendingSaveFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cacheMap);
                    intent.putExtra("com.renmelin.maneledemanele.extra.FILENAME", filename);
                    pendingSaveFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * With no registered map for filename, a fresh empty map is created, registered and made
     * current, and a load is started. Its LOADED result calls back here with merge true and then
     * finds a stored map. With a stored map, the service's callbacks are moved onto it, and when
     * merge is true the current map's entries are merged into it before it becomes current.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap storedMap = getCacheMap(filename);
        if(storedMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = cacheListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            storedMap.deleteCallback = mapListener;
            storedMap.statusCallback = cacheListener;
            if(merge && cacheMap!=null && storedMap!=cacheMap){
                storedMap.merge(cacheMap);
            }
            cacheMap = storedMap;

        }
        // Set only after the map swap, so callers comparing against currentFilename see the old
        // name until the new map is in place.
        this.currentFilename = filename;
    }

    /**
     * Example: the last save began at 2000 and the latest status change was at 1800, so 1800 >
     * 2000 is false and nothing is saved.
     */
    private boolean isModified() {
        // Have any map items changed since lastSaveTime?
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so the progress updates in FileDownloaderReceiver and new downloads
     * edit the same notification. The "audio_cache" channel it names is created in onCreate on
     * Android O and later. setOnlyAlertOnce keeps repeated progress notifies silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current cacheMap, whatever filename is given, so a SAVE_CACHE with an
     * explicit name saves the active map under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The ArraySet is created on first use, and adding a URI already present changes nothing, so
     * repeated DOWNLOADING reports keep one entry.
     */
    private void addDownloading(String fromUri){
        if(downloadingFiles==null){
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(fromUri);
    }

    /**
     * Sent when there is neither a key nor a message to report: the FILE extra is empty and no
     * ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renmelin.maneledemanele.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A request for the name already being loaded is skipped; the loader receivers reset
     * loadingFilename when they finish. A null or empty name does nothing. Loading the pending
     * name here also clears pendingFilename, so the saver receivers won't load it a second time.
     */
    final void startLoader(String filename) {
        if(filename!=null && filename.length()>0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renmelin.maneledemanele.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The PlaybackHelper setters just forward to the current map and are ignored while cacheMap is
     * null, which is the state after onDestroy.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap!=null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap!=null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Used both for downloads finished under the current file and for updates AudioCacheUpdater
     * reports for another file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", fromUri);
        intent.putExtra("com.renmelin.maneledemanele.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap!=null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the URI is already downloading, is already cached with its file on disk,
     * or a download was launched. It returns false when there is no map, the URI is null or empty,
     * or the cache is unavailable.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning early keeps a second request for a URI in progress from launching another
        // download or adding to activeDownloads.
        if(isDownloading(fromUri)){
            return true;
        }
        // The shared builder's text is cleared, because a previous download's progress title would
        // otherwise carry over into the new notification.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // An existing entry is reused only if its file still exists. A missing file falls
                // through to a new download, and overwrite skips this check.
                if (!overwrite && cacheMap.isInCache(fromUri)) {
                    String path = cacheMap.getFilePath(fromUri);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", fromUri);
                        cachedIntent.putExtra("com.renmelin.maneledemanele.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(cachedIntent);
                        return true;
                    }
                }
                // With the cache unavailable the URI's status is left untouched and the method
                // returns false.
                if (CacheSettings.isCacheAvailable()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    File cacheFolder = new File(cacheMap.getFolderPath());
                    //noinspection ResultOfMethodCallIgnored
                    cacheFolder.mkdirs();
                    // A file name is generated and stored before getFilePath is read for TO_PATH,
                    // so the path handed to the downloader is the newly generated one.
                    cacheMap.setFileName(fromUri, cacheMap.generateFileName(fromUri));
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.renmelin.maneledemanele.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    downloadIntent.putExtra("com.renmelin.maneledemanele.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file active now. FileDownloaderReceiver
                    // compares this tag with currentFilename when results arrive and sends results
                    // for another file to AudioCacheUpdater.
                    downloadIntent.putExtra("com.renmelin.maneledemanele.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.renmelin.maneledemanele.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.renmelin.maneledemanele.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.renmelin.maneledemanele.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The counter rises and the service goes foreground before FileDownloader
                    // starts, and each launched download is matched by one decrement in a result
                    // receiver. The URI is recorded last, so isDownloading turns true once the
                    // launch is under way.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    addDownloading(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sent by mapListener and by deleteCache's delete task, always with the key and the file path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", fromUri);
        intent.putExtra("com.renmelin.maneledemanele.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. On LOADED the
     * current map is merged into that file's map, which becomes current, and the file is deleted.
     * Files already flagged not found, and the current file, are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if(!filename.isEmpty()) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (sharedPref != null) {
                    notfound = sharedPref.getBoolean("notfound_" + filename, false);
                }
            }
            // The flag is read fresh on each call, so once markNotFound has run for a name, later
            // calls for it do nothing.
            if (!notfound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.renmelin.maneledemanele.extra.FILENAME", filename);
                    intent.putExtra("com.renmelin.maneledemanele.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Unlike broadcastError, this carries both the key in FILE and a message.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.renmelin.maneledemanele.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The cases: the same file as current does nothing. With no current file, switchCache merges,
     * so entries gathered before any file was chosen carry over. With another file current, its
     * map is registered and saved under the old name, then switchCache runs without merging. With
     * no map at all, switchCache runs without merging or saving. An empty filename does nothing.
     */
    @Override
    public final void switchTo(String filename) {
        if(!filename.isEmpty()) {
            if(cacheMap!=null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0){
                        putCacheMap(currentFilename, cacheMap);
                        saveCache(currentFilename);
                    }else{
                        switchCache(filename, true);
                        return;
                    }
                }else{
                    return;
                }
            }
            // Reached either after saving the previous file or when cacheMap is null.
            switchCache(filename, false);
        }
    }

    /**
     * Null-safe: false when nothing is being tracked or the URI is null.
     */
    final boolean isDownloading(String fromUri) {
        return downloadingFiles!=null  && fromUri!=null && downloadingFiles.contains(fromUri);
    }

    @Override
    public final boolean download(String fromUri) {
        // Convenience form: no overwrite, no autoplay, no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The status change to CANCELLED and
     * the activeDownloads decrement come later, from the downloader's CANCELLED broadcast.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if(fromUri!=null && fromUri.length()>0) {
                CacheItem.CacheState state = cacheMap.getStatus(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.renmelin.maneledemanele.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", fromUri);
                    intent.putExtra("com.renmelin.maneledemanele.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.renmelin.maneledemanele.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when the item is cached and has no path, when its file is already missing (the
     * item is reset to not downloaded and READY on the spot), or when a delete task has been
     * started. In that last case true means only that deletion was requested; the callback reports
     * the outcome.
     */
    @Override
    public final boolean deleteCache(final String fromUri) {
        boolean result = false;
        if(cacheMap != null) {
            if(fromUri!=null && fromUri.length()>0) {
                if (CacheSettings.isCacheAvailable()) {
                    if (cacheMap.isInCache(fromUri)) {
                        final String path = cacheMap.getFilePath(fromUri);
                        if (path == null || path.length() <= 0) {
                            result = true;
                        } else {
                            File file = new File(path);
                            if (file.exists()) {
                                // On success the item is marked not downloaded and READY and
                                // DELETED is broadcast; on failure an ERROR with the path is
                                // broadcast and the item is left as it was.
                                new FileDeleteTask(success -> {
                                    if (success) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }).execute(path);
                                result = true;
                            } else {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                result = true;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * With no map, callers get CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap!=null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(final String key) {
        if (cacheMap!=null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Both lookups report false while there is no current map, such as after onDestroy.
     */
    @Override
    public final boolean isInCache(final String key) {
        if (cacheMap!=null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    /**
     * The argument is passed to the map as a key; an empty string is returned while there is no
     * map.
     */
    @Override
    public final String getFilePath(final String filename) {
        if (cacheMap!=null) {
            return cacheMap.getFilePath(filename);
        }
        return "";
    }

    /**
     * Sent once a load finishes, both for ordinary loads and for merge-and-delete loads, with the
     * loaded filename.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renmelin.maneledemanele.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; only the filename distinguishes them.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renmelin.maneledemanele.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A new binder is created on each bind, wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be first: the broadcast helpers, cacheListener and the receiver registrations below
        // all use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id must match the "audio_cache"
        // id given to the builder. IMPORTANCE_LOW, a hidden lock screen, and no badge, lights or
        // vibration keep the download notice quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel, if required
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or shared EMPTY map is replaced with this service's own map, so the callback
        // assigned next is not set on the shared EMPTY object.
        if(cacheMap ==null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        //Switch listener to this one
        cacheMap.statusCallback = cacheListener;

        // Register the broadcast receivers
        if (downloaderReceiver==null) {
            // FileDownloader reports DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR; all
            // five are handled by one receiver that dispatches on the action.
            IntentFilter downloaderFilter = new IntentFilter("com.renmelin.maneledemanele.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.renmelin.maneledemanele.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.renmelin.maneledemanele.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.renmelin.maneledemanele.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.renmelin.maneledemanele.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        downloaderFilter);
            }
        }
        if (saverReceiver==null) {
            IntentFilter saverFilter = new IntentFilter("com.renmelin.maneledemanele.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renmelin.maneledemanele.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renmelin.maneledemanele.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        saverFilter);
                // Resetting here clears any save guard left over, so the first save after creation
                // is not dropped as a duplicate.
                pendingSaveFilename = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter loaderFilter = new IntentFilter("com.renmelin.maneledemanele.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renmelin.maneledemanele.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.renmelin.maneledemanele.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renmelin.maneledemanele.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        loaderFilter);
                // Likewise gives startLoader an empty guard to compare against, so the first load
                // is not skipped.
                loadingFilename = "";
            }
        }
        if (updaterReceiver==null) {
            // AudioCacheUpdater's results for downloads finished under another cache file come
            // back on these actions.
            IntentFilter updaterFilter = new IntentFilter("com.renmelin.maneledemanele.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.renmelin.maneledemanele.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renmelin.maneledemanele.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcast reaches the service after this
     * point.
     */
    @Override
    public void onDestroy() {
        // Clean up anything here
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, since startSaver registers and saves that map;
        // nulling it first would leave nothing to save.
        saveIfModified();
        if(cacheMap!=null) {
            // The map may live on in the static registry, so its callbacks are detached to stop it
            // calling back into the destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action and returns START_NOT_STICKY, so the system does not
     * restart the service after killing it. START needs no work beyond running, and SET_ITEM is
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.renmelin.maneledemanele.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough
        } else if(action.equals("com.renmelin.maneledemanele.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty, the
            // name stays empty and startSaver ignores it.
            if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true the save runs only when isModified; otherwise it always
            // runs. Example: the flag is set and lastChangeTime 500 is not after lastSaveTime 900,
            // so nothing is saved.
            if (!intent.getBooleanExtra("com.renmelin.maneledemanele.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(filename);
            }
        }else if(action.equals("com.renmelin.maneledemanele.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.FILENAME");
            if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            // Same fallback as for saving; startLoader then drops empty names and names already
            // loading.
            startLoader(filename);
        }else if(action.equals("com.renmelin.maneledemanele.AudioCache.action.SET_ITEM")) {
            // Not handled
        }else if(action.equals("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD")) {
            // The boolean result is discarded; clients learn the outcome from the broadcasts.
            startDownload(intent.getStringExtra("com.renmelin.maneledemanele.extra.FROM_URI"),
                    intent.getBooleanExtra("com.renmelin.maneledemanele.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT"));
        }else if(action.equals("com.renmelin.maneledemanele.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.renmelin.maneledemanele.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; //true = call onRebind
    }

    /**
     * Each action is handled only when the download was tagged with currentFilename or the current
     * map already contains its URI; other downloads are skipped. For DOWNLOADED under another
     * file, the update is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Downloads for another cache file are only handled if cacheMap contains their key
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.AUDIO_CACHE_FILENAME");
            // A missing tag yields false, so such results rely on the map containing the URI.
            final boolean forCurrentFile = filename != null && filename.equals(currentFilename);
            if ("com.renmelin.maneledemanele.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.renmelin.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.renmelin.maneledemanele.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URI makes isDownloading true, so startDownload won't
                        // launch it again and its later result adjusts activeDownloads.
                        addDownloading(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.renmelin.maneledemanele.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.renmelin.maneledemanele.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renmelin.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.renmelin.maneledemanele.extra.TO_PATH");
                        // The item is marked downloaded before the autoplay intent fires, so the
                        // autoplay target sees it as downloaded. A cancelled PendingIntent is
                        // ignored.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to do
                                }
                            }
                        }

                        // Decrement active downloads if a download was started for this file,
                        // otherwise we weren't expecting it to download, so it won't change activeDownloads
                        boolean adjustDownloads = forCurrentFile || isDownloading(fromUri);

                        // adjustDownloads has to be computed before this removal, because
                        // isDownloading(fromUri) is false once the URI is gone.
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (adjustDownloads) {
                            activeDownloads--;
                            // Example: two downloads leave activeDownloads at 2. The first
                            // DOWNLOADED makes it 1. The second makes it 0, which saves a changed
                            // map and removes the notification. Extra decrements cannot push the
                            // counter below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // At this point, there are no more downloads active, so try to save if modified
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for any result tagged with another cache file, even when the block
                    // above has already updated the current map. Without a filename, key and path
                    // nothing is sent.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.renmelin.maneledemanele.extra.TO_PATH");
                        if (filename == null || filename.isEmpty()
                                || fromUri == null || fromUri.isEmpty()
                                || toPath == null || toPath.isEmpty()) {
                            // Nothing to update without a filename, key and path
                        } else {
                            Intent updateIntent = new Intent("com.renmelin.maneledemanele.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT among
                                // them, are copied first. The three explicit puts then follow;
                                // AUDIO_CACHE_FILENAME is already among the copies, and putting it
                                // again overwrites the copied value.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.renmelin.maneledemanele.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.renmelin.maneledemanele.extra.KEY", fromUri);
                            updateIntent.putExtra("com.renmelin.maneledemanele.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.renmelin.maneledemanele.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.renmelin.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        // Missing extras read as zero. The casts to int keep only the low 32 bits
                        // of byte counts.
                        long progressBytes = intent.getLongExtra("com.renmelin.maneledemanele.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.renmelin.maneledemanele.extra.TOTAL_BYTES", 0);
                        String title = "";
                        String toPath = intent.getStringExtra("com.renmelin.maneledemanele.extra.TO_PATH");
                        // Strips the directory from the path for the notification text. Example:
                        // "/cache/x/a.mp3" gives "a.mp3". A path with no '/' is searched for '\\'
                        // instead, and a null path leaves the title empty.
                        if (toPath != null) {
                            title = toPath;
                            int i = title.lastIndexOf('/');
                            if (i < 0) {
                                i = title.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                title = title.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reusing the id passed to startForeground replaces the foreground
                        // notification in place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.renmelin.maneledemanele.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renmelin.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        // The item is marked CANCELLED whenever the filter passes. Unlike
                        // DOWNLOADED, the URI is removed from downloadingFiles only when the
                        // counter is adjusted.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Decrement active downloads if a download was started for this file,
                        // otherwise we weren't expecting it to download, so it won't change activeDownloads
                        boolean adjustDownloads = forCurrentFile || isDownloading(fromUri);

                        if (adjustDownloads) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // At this point, there are no more downloads active, so try to save if modified
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.renmelin.maneledemanele.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.renmelin.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        // A non-empty message is sent in the ERROR_MESSAGE extra, with the URI in FILE.
                        // Without a message, broadcastError sends an empty FILE.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // The message, when present, comes from the downloader's own ERROR
                        // broadcast.
                        String errorMessage = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.renmelin.maneledemanele.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Decrement active downloads if a download was started for this file,
                        // otherwise we weren't expecting it to download, so it won't change activeDownloads
                        boolean adjustDownloads = forCurrentFile || isDownloading(fromUri);

                        // The same bookkeeping as for a cancellation: removal and a decrement only
                        // for downloads this service expected, then a save and dropping foreground
                        // at zero.
                        if (adjustDownloads) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // At this point, there are no more downloads active, so try to save if modified
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the file in pendingSaveFilename are handled. SAVED advances lastSaveTime to
     * the time that save began. All three results clear the save guard and then load
     * pendingFilename if one is waiting. CANCELLED and ERROR leave lastSaveTime unchanged, so
     * isModified stays true and the next saveIfModified tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.renmelin.maneledemanele.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.FILENAME");
                if(filename!=null && filename.equals(pendingSaveFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.renmelin.maneledemanele.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.renmelin.maneledemanele.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFilename = "";
                    // The pending load starts only after the save has ended, so the map is written
                    // before another file's load begins.
                    if (pendingFilename!=null && pendingFilename.length()>0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if("com.renmelin.maneledemanele.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.FILENAME");
                if(filename!=null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (pendingFilename!=null && pendingFilename.length()>0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if("com.renmelin.maneledemanele.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.FILENAME");
                if(filename!=null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (pendingFilename!=null && pendingFilename.length()>0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, the loaded map absorbs the current one, becomes
     * current, and its file is deleted and flagged not found. Otherwise the result is applied only
     * if the file is still current. The other actions report failure or cancellation, but only for
     * the name in loadingFilename or in merge mode.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.renmelin.maneledemanele.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.renmelin.maneledemanele.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map with cacheMap, then delete the loaded file
                        AudioCacheMap loadedMap = null;
                        if (filename != null && filename.length() > 0) {
                            // The merged-in map is looked up in the static registry only for a
                            // file other than the current one; otherwise loadedMap stays null and
                            // nothing happens.
                            if (!filename.equals(currentFilename)) {
                                loadedMap = getCacheMap(filename);
                            }
                        }
                        if (loadedMap != null) {
                            // Merge the current map into the loaded one, which then becomes the current map
                            // Switch listeners to this one
                            loadedMap.deleteCallback = mapListener;
                            loadedMap.statusCallback = cacheListener;
                            if (loadedMap != cacheMap && cacheMap != null) {
                                loadedMap.merge(cacheMap);
                            }
                            // The merged map is registered under currentFilename, so the registry
                            // and cacheMap agree. The other file's entry is removed further down.
                            cacheMap = loadedMap;
                            putCacheMap(currentFilename, cacheMap);
                            // Delete
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(success -> {
                                    // The result is ignored
                                }).execute(path);
                            }
                            // Flagging the file stops mergeAndDelete from requesting it again,
                            // whether or not the delete succeeds.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                            // Mark lastChangeTime so the merged map gets saved
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file the service has since switched away from is ignored
                        // here.
                        if (filename.equals(currentFilename)) {
                            // With merge true, switchCache finds the registered map for the file,
                            // merges the current map into it and makes it current.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Mark lastChangeTime so the map gets saved if anything changed
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if("com.renmelin.maneledemanele.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.FILENAME");
                // Only the load in flight is reported as cancelled; any other name is ignored.
                if(filename!=null){
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }
            if("com.renmelin.maneledemanele.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.FILENAME");
                // In merge mode a missing file is just flagged so it isn't requested again. An
                // ordinary load of the in-flight file is reported with an error broadcast, and its
                // guard is cleared.
                if (intent.getBooleanExtra("com.renmelin.maneledemanele.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }else{
                    if(filename!=null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";

                    }
                }
            }
            if("com.renmelin.maneledemanele.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renmelin.maneledemanele.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported. Ordinary ones are, but only
                // for the file in loadingFilename.
                if (!intent.getBooleanExtra("com.renmelin.maneledemanele.extra.MERGE_AND_DELETE", false)) {
                    if(filename!=null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads finished while another cache file was
     * current. SAVED fires the autoplay intent and reports the download. For keys this service is
     * tracking, all three results also remove the key and decrement activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.renmelin.maneledemanele.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renmelin.maneledemanele.extra.KEY");
                if(key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.renmelin.maneledemanele.extra.PATH");
                    // Autoplay is read from the updater's broadcast, which is the only point where
                    // a download under another file can trigger playback here.
                    if(intent.getBooleanExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false)){
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT");
                        if(pendingIntent!=null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to do
                            }
                        }
                    }
                    // Inside this branch adjustDownloads is always true. The counter therefore
                    // drops once for each tracked key, and reaching zero saves a changed map and
                    // removes the notification.
                    if(isDownloading(key)) {
                        // Decrement active downloads, checking if this file was being actively downloaded in this session or not
                        boolean adjustDownloads = isDownloading(key); // Check if this was first downloaded in this session

                        if(downloadingFiles!=null) {
                            downloadingFiles.remove(key);
                            if(downloadingFiles.isEmpty()){
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if(adjustDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // At this point, there are no more downloads active, so try to save if modified
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }else {
                        // Broadcast download notification as if we did actually download
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if("com.renmelin.maneledemanele.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.renmelin.maneledemanele.extra.KEY");
                if(key!=null && key.length()>0) {
                    // A cancelled update sends no broadcast; it only releases the key's share of
                    // the active-download count.
                    if(isDownloading(key)) {
                        if(downloadingFiles!=null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads = 0;
                            // At this point, there are no more downloads active, so try to save if modified
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.renmelin.maneledemanele.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renmelin.maneledemanele.extra.KEY");
                if(key!=null && key.length()>0) {
                    // Same as a cancellation: no broadcast, only the bookkeeping, and at zero a
                    // save if changed and dropping foreground.
                    if(isDownloading(key)) {
                        if(downloadingFiles!=null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads = 0;

                            // At this point, there are no more downloads active, so try to save if modified
                            saveIfModified();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
