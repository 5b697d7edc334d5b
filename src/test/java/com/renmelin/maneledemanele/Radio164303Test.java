package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Radio164303's own track-info rules: a file's dialog shows the track's own title, and a stream
 * whose server has no status page is not asked again (one that could not be reached is).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio164303Test
{
    /** Asks for the item's info as the context menu does; the title shown in dialog 2, or null. */
    private static String trackInfo(Radio164303 station, AudioItem item) throws InterruptedException
    {
        // Robolectric prepares a kept dialog only when it creates it, so the last one is dropped.
        station.removeDialog(2);
        // Dialog 3 works on pendingItem, and the screen clears it when the fetch ends; that ends
        // the wait below.
        station.pendingItem = item;
        station.showDialog(3);
        // Polls for up to 250 × 20 ms = 5 s. The main looper is idled each round so results posted
        // from the fetch thread run.
        for (int i = 0; i < 250 && station.pendingItem != null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle so the last posted step's dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View title = dialog.findViewById(R.id.title_text);
        // Null when no dialog with a title is showing, as after a failed fetch.
        return dialog.isShowing() && title != null ? ((TextView) title).getText().toString() : null;
    }

    @Test
    public void fileShowsItsTitleAndOnlyAStreamWithoutStatusPageIsNotAskedAgain() throws Exception
    {
        // The audio service is declared unbindable so the screen opens without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.renmelin.maneledemanele.audio.action.START");
        Radio164303 station = Robolectric.buildActivity(Radio164303.class).setup().get();
        assertEquals("Jingle", trackInfo(station, new AudioItem("Jingle", "http://127.0.0.1/j.wav", "", AudioItem.Source.REMOTE_FILE)));

        // The port is taken and then freed, so nothing listens there and the fetch cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertNull(trackInfo(station, new AudioItem("Off", "http://127.0.0.1:" + closed.getLocalPort() + "/s", "", AudioItem.Source.LIVE_STREAM)));
        // An unreachable server is not remembered, so it would be asked again.
        assertNull(station.lastBadUrl);

        // A server with no handlers answers every path with 404, so this stream has no status
        // page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try
        {
            AudioItem noPage = new AudioItem("Live", "http://127.0.0.1:" + server.getAddress().getPort() + "/s", "", AudioItem.Source.LIVE_STREAM);
            assertNull(trackInfo(station, noPage));
            // Remembered by URI; the next ask skips the fetch and shows the track's own title.
            assertEquals(noPage.uri, station.lastBadUrl);
            assertEquals("Live", trackInfo(station, noPage));
        }
        finally
        {
            server.stop(0);
        }
    }
}
