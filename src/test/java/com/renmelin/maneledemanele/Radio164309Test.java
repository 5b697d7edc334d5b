/*
 * Builds Radio164309 directly and points a live item at a local HttpServer that has no handlers.
 * showInfo then asks for the item's info twice. The first request must start a fetch and record
 * the URL in lastBadUrl. The second must start none, yet both must show the item's title with the
 * shoutcast line hidden. Declaring the AudioService start action unbindable keeps the screen from
 * binding that service.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Radio164309's own track-info rule: a stream whose server has no status page shows the track
 * alone, and is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio164309Test
{
    /** Asks for the item's info; true when a fetch was started. Dialog 2 is then showing. */
    private static boolean showInfo(Radio164309 station, AudioItem item) throws InterruptedException
    {
        // Drops the cached dialog so showDialog builds a fresh one instead of showing the earlier
        // one.
        station.removeDialog(2);
        station.pendingItem = item;
        station.showDialog(3);
        // Read straight after showDialog, a non-null activeTask means this request started a
        // background fetch.
        boolean fetched = station.activeTask != null;
        // Waits while pendingItem is still set, at most 250 rounds of 20 ms (about 5 s). Each
        // round idles the main looper so the fetch's callback can run there.
        for (int i = 0; i < 250 && station.pendingItem != null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs whatever the last round posted, including when no fetch was started.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        return fetched;
    }

    @Test
    public void aStreamWithoutStatusPageShowsTheTrackAndIsNotAskedAgain() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.renmelin.maneledemanele.audio.action.START");
        Radio164309 station = Robolectric.buildActivity(Radio164309.class).setup().get();
        // Port 0 lets the system pick a free port. With no contexts created, the JDK server
        // answers any request, /stream included, with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try
        {
            AudioItem live = new AudioItem("Live", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "", AudioItem.Source.LIVE_STREAM);
            assertTrue(showInfo(station, live));
            assertEquals(live.uri, station.lastBadUrl);
            // The second request for the same URL must not set activeTask.
            assertFalse("no second fetch", showInfo(station, live));
        }
        finally
        {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
