/*
 * Drives the Radio164297 screen through StationHost as a user would: opens it, clicks buttons and
 * menu items, then checks the views, the bound AudioService and the saved preferences. Each test
 * starts the RadioServer before opening the screen and stops it after closing it, so stream and
 * status requests reach a local server. One test stops the server early to check the fallback. The
 * titles array, read from resources, is what the shown track titles are compared against.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the Radio164297 screen, opened from the launcher and driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Radio164297Test
{
    /**
     * A new host per test, so no screen state crosses tests.
     */
    private final StationHost host = new StationHost();
    private String[] titles;

    @Before
    public void open() throws Exception
    {
        // The server is up before the screen opens; close undoes both in reverse order.
        StationHost.startRadio();
        host.open("Radio164297");
        titles = host.app.getResources().getStringArray(R.array.Radio164297_track_titles);
    }

    @After
    public void close()
    {
        host.close();
        StationHost.stopRadio();
    }

    /**
     * Visibility of a view in the open station activity.
     */
    private int visibility(int id)
    {
        return host.station.findViewById(id).getVisibility();
    }

    @Test
    public void playShowsTitleAndPausePauseBlinksTheTimeStopResets() throws Exception
    {
        // Stop first so play starts from a known stopped state.
        host.click(R.id.stop);
        host.click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[0], host.text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        // Advances the clock two seconds, so the elapsed time reads "0:02".
        StationHost.idle(2000);
        assertEquals("0:02", host.text(R.id.time_current));
        host.click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused the time blinks. The phase at this point is unknown, so the test only
        // checks that visibility changes within 500 ms.
        int before = visibility(R.id.time_current);
        StationHost.idle(500);
        assertNotEquals(before, visibility(R.id.time_current));

        host.click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // A second after stop the blinking has ended and the time shows again.
        StationHost.idle(1000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals("", host.text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleItemsSetTheModeAndKeepIt() throws Exception
    {
        shadowOf(host.station).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(host.station).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audioService.getPlaybackOrder());
        // Mode 0 is MODE_PRIVATE; the modes are kept under the AudioActivity preferences.
        SharedPreferences prefs = host.app.getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", 0);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatAndShuffleOutliveARefresh() throws Exception
    {
        shadowOf(host.station).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(host.station).clickMenuItem(R.id.shuffle_mode_on);
        // Refresh replaces the playlist; settle lets the expansion finish before the modes are
        // checked on the new one.
        shadowOf(host.station).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audioService.getPlaybackOrder());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndShowsIt() throws Exception
    {
        // Kept to check by identity that the refresh replaces the items.
        Object shown = ((PlaylistAdapter) host.list().getAdapter()).getItem(0);
        shadowOf(host.station).clickMenuItem(R.id.refresh);
        // peek leaves the intent in the queue.
        Intent expand = shadowOf(host.app).peekNextStartedService();
        assertEquals(Radio164297_PlaylistManager.ACTION_EXPAND_PLAYLIST, expand.getAction());
        host.settle();
        Object refreshed = Radio164297_PlaylistManager.getCurrentPlaylist().getItem(0);
        // New item objects, the adapter shows them, and the service plays the same playlist
        // instance.
        assertNotSame(shown, refreshed);
        assertSame(refreshed, ((PlaylistAdapter) host.list().getAdapter()).getItem(0));
        assertSame(Radio164297_PlaylistManager.getCurrentPlaylist(), host.audioService.getPlaylist());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception
    {
        shadowOf(host.station).clickMenuItem(R.id.share);
        Intent send = shadowOf(host.station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The URL is the stream that the station's .pls names on the RadioServer.
        assertEquals("Listening to " + titles[0] + " http://127.0.0.1:8765/radio164297/stream", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersNumbers() throws Exception
    {
        // Row 0 is the live stream.
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = host.trackInfoDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith(titles[0] + "\n\nRadio 164297 - "));
        String station = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The exact numbers come from the RadioServer's status page.
        assertEquals("The stream is online.\nListeners: 0 (0 unique)\nPeak listeners: 0\nMost listeners allowed: 100\nBitrate: 128 kbit/s", station);
    }

    @Test
    public void trackInfoFallsBackToTheTrackWhenTheServerIsGone() throws Exception
    {
        // Stopped after the screen opened, so only the info fetch fails.
        StationHost.stopRadio();
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = host.trackInfoDialog();
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAFileWithNoTagsShowsTheRowsOwnTitleAndDescription() throws Exception
    {
        // Row 1 is a file, so no server status is involved.
        host.contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = host.trackInfoDialog();
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String description = host.app.getResources().getStringArray(R.array.Radio164297_track_descriptions)[1];
        assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
