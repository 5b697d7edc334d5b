/*
 * Parameterized over STATIONS, so each station gets its own test instance, host and AudioService.
 * Each run opens the station from the launcher and checks the row count and row 1's title against
 * the station's title array. It then taps row 1 and checks that AudioService plays that title from
 * a playlist whose id is the package name plus the station name. Last, it opens row 0's track info
 * and checks its title.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Walks every station in the build as a user does: opens it from the launcher, sees its playlist,
 * taps a track, which AudioService plays, and opens that track's info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationWalkTest
{
    /** One line a station. */
    static final List<Object[]> STATIONS = Arrays.asList(new Object[][] {
        {"Radio164297"},
        {"Radio164298"},
        {"Radio164300"},
        {"Radio164302"},
        {"Radio164303"},
        {"Radio164304"},
        {"Radio164305"},
        {"Radio164306"},
        {"Radio164307"},
        {"Radio164308"},
        {"Radio164309"},
        {"Radio164310"},
        {"Radio203373"},
    });

    /**
     * name = "{0}" labels each run with its station.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations()
    {
        return STATIONS;
    }

    private final String name;
    /**
     * A field initializer, so every parameterized instance builds its own host and service.
     */
    private final StationHost host = new StationHost();

    public StationWalkTest(String name)
    {
        this.name = name;
    }

    /**
     * Runs before each test so the server is up before open; close stops it.
     */
    @Before
    public void startRadio() throws Exception
    {
        StationHost.startRadio();
    }

    @After
    public void close()
    {
        host.close();
        StationHost.stopRadio();
    }

    @Test
    public void opensShowsPlaysAndShowsTrackInfo() throws Exception
    {
        host.open(name);
        // The resource is looked up by name, e.g. "Radio164297_track_titles" for the first
        // station.
        String[] titles = host.app.getResources().getStringArray(host.res("array", name + "_track_titles"));
        assertEquals(titles.length, host.list().getAdapter().getItemCount());
        // findViewHolderForAdapterPosition gives null for a row not laid out, so row 1 must be on
        // screen here.
        assertEquals(titles[1], ((TextView) host.list().findViewHolderForAdapterPosition(1).itemView.findViewById(android.R.id.text1)).getText().toString());

        host.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(titles[1], host.audioService.getCurrentItem().title);
        // The playlist id is the package name plus the station name, e.g.
        // "com.renmelin.maneledemanele.Radio164297".
        assertEquals("com.renmelin.maneledemanele." + name, host.audioService.getPlaylist().id);

        host.contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = host.trackInfoDialog();
        assertNotNull(info);
        // Only the first line is compared, since the title view may carry more lines after the
        // title.
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString().split("\n")[0]);
    }
}
