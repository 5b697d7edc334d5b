/*
 * Checks that Radio164306 remembers in lastBadUrl only a live stream whose server answered without
 * a status page. A URL whose server could not be reached is not remembered. A second request for a
 * remembered URL starts no fetch. The audio service binding is declared unbindable so only the
 * dialog code runs.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Radio164306's own track-info rule: a stream whose server has no status page is asked only once. */
@RunWith(RobolectricTestRunner.class)
public class Radio164306Test {

    /**
     * Sets the item and opens dialog 3, which starts the fetch. It waits up to 100 times 50 ms, 5
     * s in all, for pendingItem to clear. It then expects an AlertDialog and removes dialog 2 so
     * the next call creates it again.
     */
    private static void showInfoAndWait(Radio164306 station, AudioItem item) throws InterruptedException {
        station.pendingItem = item;
        station.showDialog(3);
        for (int i = 0; i < 100 && station.pendingItem != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        station.removeDialog(2);
    }

    @Test
    public void onlyAStreamWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.renmelin.maneledemanele.audio.action.START");
        Radio164306 station = Robolectric.buildActivity(Radio164306.class).setup().get();

        // Opening then closing a socket gives a port with nothing listening, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AudioItem unreachable = new AudioItem("Off", "http://127.0.0.1:" + closed.getLocalPort() + "/s", "", AudioItem.Source.LIVE_STREAM);
        showInfoAndWait(station, unreachable);
        assertNull(station.lastBadUrl);

        // No context is registered, so this server answers every path with 404: reachable, but
        // with no status page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            AudioItem noPage = new AudioItem("Live", "http://127.0.0.1:" + server.getAddress().getPort() + "/s", "", AudioItem.Source.LIVE_STREAM);
            showInfoAndWait(station, noPage);
            assertEquals(noPage.uri, station.lastBadUrl);
            // The same URL again: since it is in lastBadUrl, no task may be started.
            station.pendingItem = noPage;
            station.showDialog(3);
            assertNull("no second fetch", station.pendingTask);
            // Dismisses what the second request opened.
            station.removeDialog(3);
        } finally {
            server.stop(0);
        }
    }
}
