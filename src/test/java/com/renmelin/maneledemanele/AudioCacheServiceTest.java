/*
 * Robolectric tests for AudioCacheService, run against a local HttpServer that serves one binary
 * song and one HTML page. setUp registers the broadcast receiver before it starts the service, so
 * sent records every broadcast the service makes. Each test sends action intents through command.
 * It then calls until, which runs any helper services those intents started and the main looper,
 * until a cache state, broadcast or file shows up. Finally it checks the files on disk, the cache
 * entries and the recorded broadcasts. tearDown destroys the latest service controller and stops
 * the server.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix from which the test builds every action, broadcast and extra name.
     */
    private static final String P = "com.renmelin.maneledemanele.";
    /**
     * 40000 bytes; setUp sets byte 123 to 7 so the downloaded file is compared against bytes that
     * are not all alike.
     */
    private static final byte[] SONG = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per helper service class. until creates it the first time that class is
     * started and reuses it afterwards.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Every broadcast received, in arrival order; last searches it from the end.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * A shared counter that command and until both increment, so each startCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SONG[123] = 7;
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", SONG);
        serve("/page.mp3", "text/html; charset=utf-8", "<html>login</html>".getBytes("UTF-8"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The receiver takes the four cache broadcasts, and each must carry the default category.
        for (String name : new String[] {"ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = startCache();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Creates the service and binds to it as an activity does. */
    private AudioCacheService startCache() {
        // onBind returns a ServiceBinder whose serviceRef gives the service instance itself, as an
        // activity binding to it would get.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    private void command(String action, String extra, String value) {
        // For example, command("DOWNLOAD", "FROM_URI", url) sends the action P +
        // "AudioCache.action.DOWNLOAD" with the extra P + "extra.FROM_URI" set to url.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, ++startId);
    }

    /** Runs the services that were started, as the host would, and the main looper until done. */
    @SuppressWarnings("unchecked")
    private void until(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, so the final assertion fails after about
        // ten seconds without success.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Intent started;
            // Drains every service start queued so far and finds the service class from the
            // intent's component name.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type;
                try {
                    type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                ServiceController<? extends Service> helper = helpers.get(type);
                if (helper == null) {
                    helper = Robolectric.buildService(type).create();
                    helpers.put(type, helper);
                }
                helper.withIntent(started).startCommand(0, ++startId);
            }
            // Runs what was posted to the main looper, which includes the local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent last(String name) {
        // Returns the newest broadcast with that name, or null if none came.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private String download(String url) throws Exception {
        command("DOWNLOAD", "FROM_URI", url);
        until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        return cache.getFilePath(url);
    }

    @Test
    public void downloadStoresFileAndCacheSurvivesSaveAndLoad() throws Exception {
        cache.switchTo("audio_cache.dat");
        String url = base + "/song.mp3";
        String path = download(url);
        assertTrue(cache.isInCache(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        command("DOWNLOAD", "FROM_URI", url); // already cached: no download holds the notification
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        command("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        until(() -> last("SAVED") != null);
        controller.destroy(); // the READY change came after the save started, so it saves again
        // Waits until no started service is left waiting to run.
        until(() -> shadowOf(app).peekNextStartedService() == null);
        // The map kept under this name is set to null before a new service starts. The test then
        // waits for LOADED and expects the same entry and path.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = startCache();
        cache.switchTo("audio_cache.dat");
        until(() -> last("LOADED") != null);
        assertTrue(cache.isInCache(url));
        assertEquals(path, cache.getFilePath(url));
    }

    @Test
    public void deleteRemovesFileAndEntry() throws Exception {
        String url = base + "/song.mp3";
        String path = download(url);
        command("DELETE", "FROM_URI", url);
        until(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url));
        // After the delete the entry is still there, now in state READY, while isInCache is false.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        assertEquals(url, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        String url = base + "/page.mp3";
        command("DOWNLOAD", "FROM_URI", url);
        until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.ERROR);
        assertFalse(cache.isInCache(url));
        // A missing folder (list returns null) counts as empty, so the failed download must leave
        // no file behind.
        String[] left = new File(AudioCacheMap.EMPTY.getFolderPath()).list();
        assertEquals(0, left == null ? 0 : left.length);
        Intent error = last("ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        // The ERROR broadcast names the URL in FILE, and its message contains the content type the
        // server sent.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void mergeAndDeleteMovesEntriesIntoCurrentCache() throws Exception {
        // The old map is built and saved straight to a file under a station's cache name. The test
        // then checks that mergeAndDelete folds it into the current map.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName("http://old/a.mp3", "a.mp3");
        old.setStatus("http://old/a.mp3", CacheItem.CacheState.QUEUED);
        old.save(app, "Radio164300_cache.dat");
        cache.switchTo("current.dat");
        cache.setStatus("http://new/b.mp3", CacheItem.CacheState.PAUSED);

        cache.mergeAndDelete("Radio164300_cache.dat");
        // The test polls for the old file to disappear instead of checking once right after the
        // call.
        until(() -> !app.getFileStreamPath("Radio164300_cache.dat").exists());
        assertEquals("a.mp3", cache.getCacheItem("http://old/a.mp3").fileName);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://old/a.mp3").state);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getCacheItem("http://new/b.mp3").state);
        assertNull(AudioCacheService.getCacheMap("Radio164300_cache.dat"));
    }
}
