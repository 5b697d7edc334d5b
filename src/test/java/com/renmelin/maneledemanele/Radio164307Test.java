/*
 * Checks that Radio164307 remembers in lastBadUrl only a stream whose server answered without a
 * status page, and that a file's info keeps its description. The playlist has three rows: an
 * unreachable stream, a stream the RadioServer answers without a status page, and a remote file
 * with a description. The playlist is installed and announced as a manager would announce it, and
 * each row's info is opened through the context-menu handler.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelin.maneledemanele.stubs.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.net.ServerSocket;

/**
 * Radio164307's own rule: a live stream whose server answers without a status page is not asked
 * again (lastBadUrl), while one whose server could not be reached is; a file's info shows its
 * description.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio164307Test
{
    /**
     * Selects the info item for the row (id = position, group 6) and polls up to 250 times 20 ms,
     * 5 s in all, until the activity reports the dialog.
     */
    private static void showTrackInfo(Radio164307 activity, int position) throws InterruptedException
    {
        activity.showingTrackInfo = false;
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        for (int i = 0; i < 250 && !activity.showingTrackInfo; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the dialog never showed, rather than later on a stale field.
        assertTrue(activity.showingTrackInfo);
    }

    @Test
    public void onlyAServerWithoutStatusPageIsRemembered() throws Exception
    {
        // Port 0, so the server takes a free port that radio.url includes.
        RadioServer radio = new RadioServer(0);
        radio.start();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The test expects the RadioServer to answer this path without a status page.
        String noStatusPage = radio.url("/radio0/stream");
        try
        {
            Playlist list = new Playlist(Radio164307.class.getName(), "Radio 164307");
            // The server's own URL with its port swapped for the closed socket's, so the
            // connection fails.
            list.items.add(new AudioItem("Away", radio.url("/stream").replace(":" + radio.getPort(), ":" + closed.getLocalPort()), "", AudioItem.Source.LIVE_STREAM));
            list.items.add(new AudioItem("Bare", noStatusPage, "", AudioItem.Source.LIVE_STREAM));
            // "Saved" is the description the file row must keep.
            list.items.add(new AudioItem("Jingle", radio.url("/radio164307/files/jingle.wav"), "Saved", AudioItem.Source.REMOTE_FILE));
            Intent start = new Intent("com.renmelin.maneledemanele.audio.action.START");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                    Robolectric.buildService(AudioService.class, start).create().get().onBind(start));
            Radio164307 activity = Robolectric.buildActivity(Radio164307.class).setup().get();
            Radio164307_PlaylistManager.setCurrentPlaylist(list);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                    "com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            shadowOf(Looper.getMainLooper()).idle();

            showTrackInfo(activity, 0);
            // The unreachable stream leaves lastBadUrl unset.
            assertNull(activity.lastBadUrl);
            showTrackInfo(activity, 1);
            // The stream with no status page is remembered, and its info still shows its title.
            assertEquals(noStatusPage, activity.lastBadUrl);
            assertEquals("Bare", activity.trackInfoTitle);
            // A file's info keeps the track's description.
            showTrackInfo(activity, 2);
            assertEquals("Saved", activity.trackInfoDescription);
        }
        finally
        {
            // Stopped even if an assertion fails.
            radio.stop();
        }
    }
}
