/*
 * Checks that Radio164304's track-info dialog shows a file's tags. Two files are put in a
 * playlist, and an artist tag is registered for the first one only. A real AudioService binder is
 * wired in through Robolectric, and the playlist is announced with the same PLAYLIST_LOADED
 * broadcast a manager sends. Each row's info is then opened through the context-menu handler, and
 * the artist row is checked.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio164304's own rule: the track-info dialog of a file shows the file's tags (Radio164297's shows none). */
@RunWith(RobolectricTestRunner.class)
public class Radio164304Test {

    /**
     * Removes the kept dialog 2 so it is created, and so prepared, again. It then clears
     * showingTrackInfo and selects the info item for the row. It polls up to 100 times 20 ms, 2 s
     * in all, and returns the artist view of the latest dialog.
     */
    private static View trackInfo(Radio164304 activity, int position) throws InterruptedException {
        // Robolectric prepares a kept dialog only when it creates it, so the last one is dropped.
        activity.removeDialog(2);
        activity.showingTrackInfo = false;
        // The item's id is the row position and its group is 6, as the activity's context-menu
        // handler receives them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Sleeping lets the background tag read finish, and idle runs whatever it posts to the
        // main thread.
        for (int i = 0; i < 100 && !activity.showingTrackInfo; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
    }

    @Test
    public void fileTrackInfoShowsItsTagsOrOnlyTheTrack() throws Exception {
        String tagged = "http://localhost/radio164304/a.mp3";
        // Tags are looked up by URI, so only the first file has an artist.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Playlist list = new Playlist(Radio164304.class.getName(), "Radio 164304");
        list.items.add(new AudioItem("Tagged", tagged, "", AudioItem.Source.REMOTE_FILE));
        list.items.add(new AudioItem("Bare", "http://localhost/radio164304/b.mp3", "", AudioItem.Source.REMOTE_FILE));
        Intent start = new Intent("com.renmelin.maneledemanele.audio.action.START");
        // bindService for AudioService hands back this service's binder, so the activity binds
        // without starting a real service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                Robolectric.buildService(AudioService.class, start).create().get().onBind(start));
        Radio164304 activity = Robolectric.buildActivity(Radio164304.class).setup().get();
        // The playlist is installed before the broadcast, because the activity reads it when
        // PLAYLIST_LOADED arrives; idle then delivers it.
        Radio164304_PlaylistManager.setCurrentPlaylist(list);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();

        TextView artist = (TextView) trackInfo(activity, 0);
        assertEquals("Artist", artist.getText().toString());
        assertEquals(View.VISIBLE, artist.getVisibility());
        // The file without tags hides the artist row.
        assertEquals(View.GONE, trackInfo(activity, 1).getVisibility());
        // The title falls back to the item's own title, "Bare".
        assertEquals("Bare", activity.trackInfoTitle);
    }
}
