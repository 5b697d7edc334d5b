/*
 * Tests the per-station playlist manager services under Robolectric by calling each service's
 * worker method directly with LOAD, EXPAND, SAVE and CANCEL intents and capturing the local
 * broadcasts it sends back. A receiver registered before each test collects every broadcast of
 * every station, and the handle helpers return the latest one. Assertions check that broadcast's
 * last action segment and its STATUS extra. A RadioServer started once for the class serves the
 * station playlists that expansion fetches. Tests share the static current playlist of
 * Radio164297_PlaylistManager, which each setup clears.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelin.maneledemanele.stubs.RadioServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers as the station screens drive them: intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Package prefix used to build manager class names, action names and extra keys.
     */
    private static final String P = "com.renmelin.maneledemanele.";
    /**
     * Extra keys carry no station part, unlike actions, so one key such as EXTRA + "FILENAME"
     * serves every manager.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Each id names a RadioNNN_PlaylistManager class and a RadioNNN action namespace; listen
     * registers all of them and everyManagerLoadsAndExpands runs each one.
     */
    private static final String[] STATIONS = {"164297", "164298", "164300", "164302", "164303", "164304", "164305",
            "164306", "164307", "164308", "164309", "164310", "203373"};

    /**
     * Robolectric's application, used for file access, resources and the broadcast manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. JUnit builds a new instance per test, so the list starts empty
     * each time; if a call sends nothing, handle's get(size - 1) throws IndexOutOfBoundsException.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            received.add(intent);
        }
    };

    /** The stand-in radio server, on the port that the station arrays name. */
    private static RadioServer radio;

    /**
     * Static so one server on port 8765 serves every test in the class.
     */
    @BeforeClass
    public static void startRadio() throws Exception
    {
        radio = new RadioServer(8765);
        radio.start();
    }

    @AfterClass
    public static void stopRadio()
    {
        radio.stop();
    }

    @Before
    public void listen()
    {
        // 13 stations times 5 broadcast names gives 65 actions in one filter.
        IntentFilter filter = new IntentFilter();
        for (String station : STATIONS)
        {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            {
                filter.addAction(P + "Radio" + station + ".PlaylistManager.broadcast." + b);
            }
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Clears static state that would otherwise leak from one test into the next, such as the
        // seed that EXPAND works on.
        Radio164297_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopListening()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Loads the manager class by name and runs Robolectric's create step; asSubclass throws
     * ClassCastException if the class is not an IntentService.
     */
    private static IntentService create(String station) throws Exception
    {
        return (IntentService) Robolectric.buildIntentService(Class.forName(P + "Radio" + station + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
    }

    /** Hands the intent to the service's worker as the IntentService would; returns the last broadcast. */
    private Intent handle(IntentService service, String station, String action, Intent intent) throws Exception
    {
        // The action is namespaced per station, for example P +
        // "Radio164297.PlaylistManager.action.LOAD".
        intent.setAction(P + "Radio" + station + ".PlaylistManager.action." + action);
        // onHandleIntent is protected, so it is looked up on the concrete class and made
        // accessible. getDeclaredMethod finds it only if that class itself declares it.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers on the main looper, so pending deliveries must run before
        // received is read.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    /**
     * Builds a new service for each call, so state held in a service instance does not carry over;
     * cancelAndMissingPlaylistAreReported uses the other overload to keep one.
     */
    private Intent handle(String station, String action, Intent intent) throws Exception
    {
        return handle(create(station), station, action, intent);
    }

    private static void assertBroadcast(String broadcast, PlaylistStatus status, Intent intent)
    {
        // Compares only the text after the last dot, for example "...broadcast.PLAYLIST_LOADED"
        // gives "PLAYLIST_LOADED".
        assertEquals(broadcast, intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        // A null status asserts that the broadcast carries no STATUS extra at all.
        assertEquals(status == null ? null : status.name(), intent.getStringExtra(EXTRA + "STATUS"));
    }

    private static Intent expandIntent()
    {
        // Always the Radio164297 resource arrays, even when another station's manager expands.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Radio164297_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio164297_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio164297_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio164297_track_types);
    }

    /**
     * Flattens the header fields and each item's fields into one string, so two playlists compare
     * by value and a failing assertEquals shows which field differs.
     */
    private static String describe(Playlist p)
    {
        StringBuilder text = new StringBuilder(Arrays.asList(p.id, p.name, p.description, p.author, p.imageUrl, p.folder,
                p.playbackOrder, p.repeatMode).toString());
        for (int i = 0; i < p.size(); i++)
        {
            AudioItem t = p.getItem(i);
            text.append(Arrays.asList(t.title, t.uri, t.description, t.artist, t.album, t.year, t.source));
        }
        return text.toString();
    }

    /**
     * Backdates the loader's timestamp before saving so the file looks ageMillis old; 0 gives a
     * fresh file.
     */
    private void savePlaylist(String fileName, Playlist playlist, long ageMillis) throws Exception
    {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
        loader.timestamp -= ageMillis;
        loader.save(context, fileName);
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception
    {
        Intent missing = new Intent().putExtra(EXTRA + "FILENAME", "none.json");
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, handle("164297", "LOAD", missing));
        // The last status reported is also readable afterwards through readStatus.
        assertEquals(PlaylistStatus.NOT_FOUND, Radio164297_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // Without a max age the limit is one day.
        savePlaylist("old.json", new Playlist("old", "Old"), 25 * 3600 * 1000L);
        // 25 hours is one hour past the one-day limit, so the load must report STALE.
        Intent stale = new Intent().putExtra(EXTRA + "FILENAME", "old.json");
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, handle("164297", "LOAD", stale));

        OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"));
        // Truncated JSON: it stops after "tracks":. Its timestamp of 1 would also be stale, yet
        // ERROR_LOADING is expected, so a parse failure is reported before any age check.
        out.write("{\"timestamp\": 1, \"tracks\": ".getBytes("UTF-8"));
        out.close();
        Intent bad = new Intent().putExtra(EXTRA + "FILENAME", "bad.json");
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, handle("164297", "LOAD", bad));
    }

    @Test
    public void expandThenSaveThenLoadGivesTheSamePlaylist() throws Exception
    {
        // The seed a screen hands over before it asks for the expansion.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        // Header fields of the seed; the round trip at the end checks that each survives
        // expansion, save and load.
        builder.id = "Radio164297";
        builder.folder = "Radio164297/radio_playlist";
        builder.description = "Live and recorded";
        builder.author = "The station";
        builder.imageUrl = "http://127.0.0.1/logo.png";
        // EXPAND works on the current playlist, so the seed is installed before the request.
        Radio164297_PlaylistManager.setCurrentPlaylist(builder.build());

        assertBroadcast("PLAYLIST_EXPANDED", null, handle("164297", "EXPAND", expandIntent()));
        Playlist expanded = Radio164297_PlaylistManager.getCurrentPlaylist();
        // Two items, built from the Radio164297 track arrays.
        assertEquals(2, expanded.size());
        assertEquals(AudioItem.Source.LIVE_STREAM, expanded.getItem(0).source);
        // The station playlist (.pls) is replaced by the stream it names.
        assertEquals("http://127.0.0.1:8765/radio164297/stream", expanded.getItem(0).uri);
        // Edits made after expansion, so the round trip checks that user changes survive and not
        // only what expansion produced.
        expanded.getItem(1).artist = "An artist";
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;

        assertBroadcast("PLAYLIST_SAVED", null, handle("164297", "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "r.json")));
        // Cleared so LOAD must rebuild the playlist from the file rather than keep the one in
        // memory.
        Radio164297_PlaylistManager.setCurrentPlaylist(null);
        // handle overwrites this intent's action, so only the extras that createLoadIntent puts
        // are exercised here.
        Intent load = Radio164297_PlaylistManager.createLoadIntent(context, "r.json");
        assertBroadcast("PLAYLIST_LOADED", null, handle("164297", "LOAD", load));
        Playlist loaded = Radio164297_PlaylistManager.getCurrentPlaylist();
        assertEquals(describe(expanded), describe(loaded));
    }

    @Test
    public void cancelAndMissingPlaylistAreReported() throws Exception
    {
        // A fresh, valid file, so the LOAD would succeed if the cancel had no effect.
        savePlaylist("r.json", new Playlist("r", "R"), 0);
        IntentService service = create("164297");
        Intent cancel = new Intent(P + "Radio164297.PlaylistManager.action.CANCEL");
        // CANCEL goes through the normal start path of this same instance, which then handles the
        // LOAD, so the cancel state is shared between them.
        service.onStartCommand(cancel, 0, 1);
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", "r.json");
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, handle(service, "164297", "LOAD", load));

        // A new service with the current playlist cleared by listen, so there is nothing to
        // expand.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, handle("164297", "EXPAND", expandIntent()));
    }

    @Test
    public void everyManagerLoadsAndExpands() throws Exception
    {
        for (String station : STATIONS)
        {
            String fileName = "Radio" + station + "_playlist.json";
            // A fresh file per station, named after the station.
            savePlaylist(fileName, new Playlist("id" + station, "Radio " + station), 0);
            Intent loaded = handle(station, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", fileName));
            assertBroadcast("PLAYLIST_LOADED", null, loaded);
            // The loaded broadcast names the playlist's id in PLAYLIST_ID.
            assertEquals("id" + station, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Intent expanded = handle(station, "EXPAND", expandIntent());
            // The station is the assertion message, so a failure names the manager that broke.
            assertEquals(station, "PLAYLIST_EXPANDED", expanded.getAction().substring(expanded.getAction().lastIndexOf('.') + 1));
        }
    }

    @Test
    public void expanderReadsTheStreamsThatStationPlaylistsName() throws Exception
    {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                String path = exchange.getRequestURI().getPath();
                // Paths ending in .pls get a two-entry pls body; every other path gets a one-entry
                // m3u body.
                String body = path.endsWith(".pls") ? "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1/a\nTitle1=A\nFile2=http://127.0.0.1/a2\n"
                        : "#EXTM3U\n#EXTINF:-1,B\nhttp://127.0.0.1/b\n";
                byte[] bytes = body.getBytes("UTF-8");
                // Paths under /gone answer 404, so a failed fetch can be tested.
                exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Three entries: a pls, an m3u and a plain file. The type strings "LIVE_STREAM" and
            // "live_stream" show that the type is read regardless of case.
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[] {base + "/a.pls", base + "/b.m3u", base + "/c.mp3"}, new String[] {"A", "B", "C"},
                    new String[] {"", "", ""}, new String[] {"LIVE_STREAM", "live_stream", "REMOTE_FILE"}).build();
            // a.pls resolves to its first entry only (a, not a2), b.m3u to its stream line, and
            // the REMOTE_FILE URL stays as given.
            assertEquals("http://127.0.0.1/a http://127.0.0.1/b " + base + "/c.mp3",
                    playlist.getTrackUri(0) + " " + playlist.getTrackUri(1) + " " + playlist.getTrackUri(2));
            // A 404 on the only station playlist makes build return null.
            assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[] {base + "/gone.pls"},
                    new String[] {"A"}, new String[] {""}, new String[] {"LIVE_STREAM"}).build());
        }
        finally
        {
            // Stops at once, with no delay for open exchanges.
            server.stop(0);
        }
    }
}
