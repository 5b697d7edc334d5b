/*
 * Runs MetadataFetchTask and StreamInfoTask against a RadioServer on a free port, with an executor
 * that does the background work on the calling thread. Listener calls collect in results in call
 * order: a ShoutcastInfo on success, or the string and code on error. The tests cover a parsed
 * status page, three error codes, a file's tags and a cancelled task.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.renmelin.maneledemanele.stubs.RadioServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * doInBackground runs at once on the test thread. After executeOnExecutor, only the result
     * posted to the main looper is left, and idling delivers it.
     */
    private static final Executor NOW = Runnable::run;
    /**
     * Filled by the listener in call order; index 0 is the first fetch.
     */
    private final List<Object> results = new ArrayList<>();
    private RadioServer radio;

    private final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String html, int code) {
            // An error is recorded as the string, a space and the code, e.g. "jingle.mp3 -3".
            results.add(html + " " + code);
        }
    };

    @Before
    public void startRadio() throws Exception {
        // Port 0 picks a free port each test; url() and getPort() give the real address.
        radio = new RadioServer(0);
        radio.start();
    }

    @After
    public void stopRadio() {
        radio.stop();
    }

    private void fetch(String url) {
        new MetadataFetchTask(listener).executeOnExecutor(NOW, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfAStationWithAListenerIsParsed() throws Exception {
        // Opens a listening connection first, so the server has one current listener while the
        // status page is read.
        HttpURLConnection listening = (HttpURLConnection) new URL(radio.url("/radio164297/stream")).openConnection();
        InputStream in = listening.getInputStream();
        // Reading a byte makes sure the stream has really started before the fetch.
        assertEquals('R', in.read());
        fetch(radio.url("/radio164297/stream"));
        // Disconnecting only after the fetch keeps the listener counted while the page is parsed.
        listening.disconnect();

        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(1, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The message shows the actual title if the prefix check fails.
        assertTrue(info.getSongTitle(), info.getSongTitle().startsWith("Radio 164297 - "));
    }

    @Test
    public void missingOrUnreachableStatusPageGivesItsErrorCode() throws Exception {
        // A file path on the server, which has no status page.
        String noStatusPage = radio.url("/radio164297/files/jingle.wav");
        fetch(noStatusPage);
        int port = radio.getPort();
        // With the server stopped, its old port refuses connections.
        radio.stop();
        String unreachable = "http://127.0.0.1:" + port + "/radio164297/stream";
        fetch(unreachable);
        fetch("jingle.mp3");

        // Each case gets its own code: the file gives -1, the stopped server -2 and the bare name
        // -3.
        assertEquals(noStatusPage + " -1", results.get(0));
        assertEquals(unreachable + " -2", results.get(1));
        assertEquals("jingle.mp3 -3", results.get(2));
    }

    @Test
    public void tagsOfAFileComeBackInTrackInfo() {
        String file = radio.url("/radio164298/files/intro.wav");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Only artist and year are registered for intro.wav; album is left out.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        final List<TrackInfo> tags = new ArrayList<>();
        TrackInfoListener tagListener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                tags.add(trackInfo);
            }
        };
        new StreamInfoTask(tagListener).executeOnExecutor(NOW, file);
        new StreamInfoTask(tagListener).executeOnExecutor(NOW, radio.url("/radio164298/files/jingle.wav"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Artist", tags.get(0).artist);
        // A tag that was not registered comes back as "" rather than null.
        assertEquals("", tags.get(0).album);
        assertEquals("2017", tags.get(0).year);
        // jingle.wav has no registered metadata, so the listener is called with null.
        assertNull(tags.get(1));
    }

    @Test
    public void cancelledTaskCallsNothingBack() {
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.executeOnExecutor(NOW, radio.url("/radio164297/stream"));
        // The cancel comes after doInBackground has run but before the main looper delivers the
        // result. AsyncTask then calls onCancelled instead of onPostExecute, so neither listener
        // method runs.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(results.isEmpty());
    }
}
