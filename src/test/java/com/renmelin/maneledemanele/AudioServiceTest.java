/*
 * Robolectric tests for AudioService playback and for Playlist rules. Each test builds playlists
 * whose URLs ShadowMediaPlayer treats as 10-second tracks, and bind gets the service instance
 * through its binder. send drives the service with action intents, and the state or error
 * broadcasts are recorded into events as short strings. Further tests cover shuffle order, refused
 * track indexes, a play request that waits for its playlist to load, and an AudioItem written to a
 * parcel.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.renmelin.maneledemanele.";
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    private static Playlist playlist(String id, int tracks) {
        Playlist playlist = new Playlist(id, "Station");
        for (int i = 0; i < tracks; i++) {
            String url = "http://localhost/" + id + "/" + i + ".mp3";
            // MediaInfo(10000, 100) gives each URL a 10000 ms duration and a 100 ms preparation
            // delay. idle(200) therefore covers preparation, and idle(10200) plays a track to its
            // end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 100));
            playlist.items.add(new AudioItem("Track " + i, url, "", AudioItem.Source.REMOTE_FILE));
        }
        return playlist;
    }

    @Before
    public void bind() {
        Context context = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The recorded event is the STATE extra if there is one, otherwise "ERROR " plus
                // the message, otherwise the action name. For example, STATE_CHANGED with STATE
                // "Playing" records "Playing".
                String action = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                events.add(state != null ? state : error != null ? "ERROR " + error : action);
            }
        };
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The START intent both creates the service and serves as the bind intent; serviceRef
        // yields the AudioService instance.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action);
        // Integer.MIN_VALUE stands for "no TRACK_INDEX extra".
        if (trackIndex != Integer.MIN_VALUE) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // idle(0) runs what the command posted without moving the clock.
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheGivenTrackThenPausesAndStops() {
        Playlist list = playlist("a", 3);
        service.setPlaylist(list);
        send("PLAY", 1);
        idle(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, list.state);
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send("PAUSE", Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        // Here PLAY with index -1 continues the paused track, as the Playing event after Paused in
        // the expected list shows.
        send("PLAY", -1);
        send("STOP", Integer.MIN_VALUE);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", events.toString());
    }

    @Test
    public void nextPreviousAndTrackEndFollowRepeatAndOrder() {
        Playlist list = playlist("b", 3);
        service.setPlaylist(list);
        send("PLAY", 2);
        // NEXT on the last of three tracks with repeat off leaves the index at 2.
        send("NEXT", Integer.MIN_VALUE);
        assertEquals(2, list.getCurrentIndex());
        idle(10200);
        assertTrue("the last track ended with repeat off", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        idle(10200);
        // With ALL_TRACKS, the end of track 2 wraps to track 0, and PREV from 0 wraps back to 2.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        send("PREV", Integer.MIN_VALUE);
        assertEquals(2, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 2 starts track 2 again.
        idle(10200);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        List<Integer> seen = new ArrayList<>();
        seen.add(list.getCurrentIndex());
        // With shuffle and repeat off, advance returns false once the round is done. By then the
        // three tracks were each visited once and the index is -1.
        while (list.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            seen.add(list.getCurrentIndex());
        }
        assertEquals("each track once per round", 3, new java.util.HashSet<>(seen).size());
        assertEquals(3, seen.size());
        assertEquals(-1, list.getCurrentIndex());
    }

    @Test
    public void anOutOfRangeIndexIsRefused() {
        Playlist list = playlist("c", 2);
        list.setCurrentIndex(1);
        // Index 2 is out of range for two tracks, so the index stays at 1.
        list.setCurrentIndex(2);
        assertEquals(1, list.getCurrentIndex());
        assertNull(list.getItem(-1));
        service.setPlaylist(list);
        send("PLAY", 2);
        assertTrue(service.isStopped());
        // The message counts tracks from 1, so index 2 shows as "track 3". The only event is the
        // error, with no Preparing before it.
        assertEquals("[ERROR There is no track 3 in the playlist.]", events.toString());
    }

    @Test
    public void aRequestForAnotherPlaylistWaitsUntilItIsLoaded() {
        Context context = RuntimeEnvironment.getApplication();
        Intent load = new Intent(P + "Radio1.PlaylistManager.action.LOAD").setClassName(context, P + "Radio1_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY")
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "d")
                .putExtra(P + "extra.TITLE", "Track 1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The service starts the load intent wrapped in the PendingIntent instead of playing, and
        // meanwhile shows the TITLE extra as its now-playing text.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Track 1", service.getNowPlayingText());

        // The playlist with the other id is passed over. The one with id "d" is taken, and it
        // plays the requested index 1.
        AudioService.onPlaylistLoaded(playlist("other", 2));
        AudioService.onPlaylistLoaded(playlist("d", 2));
        idle(200);
        assertEquals("d", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Title", "asset.mp3", "Text", AudioItem.Source.ASSET);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.isAsset());
        assertFalse(copy.isRemote());
        // album is never set, so it comes back from the parcel as null.
        assertEquals("Artist|null|1999|Text", copy.artist + "|" + copy.album + "|" + copy.year + "|" + copy.description);
    }
}
