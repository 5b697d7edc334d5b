/*
 * Opens the Radio164308 station through StationHost with the radio server running, picks track
 * info from row 1's context menu, and checks that the dialog shows that track's own title and
 * description from the station's arrays, with the shoutcast line hidden. Each test gets a fresh
 * host, and close() tears down the screens, AudioService and the server.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio164308's own path: a file's track info goes through its nested TrackInfoCallback (the walk
 * and Radio164297Test ask only for live streams' info).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio164308Test
{
    /**
     * Built per test; its constructor creates and binds AudioService before any screen is opened.
     */
    private final StationHost host = new StationHost();

    @After
    public void close()
    {
        host.close();
        // Clearing the static server lets the next test's startRadio bind the port again.
        StationHost.stopRadio();
    }

    @Test
    public void trackInfoOfAFileShowsTheTracksOwnTitleAndDescription() throws Exception
    {
        StationHost.startRadio();
        host.open("Radio164308");
        // Row 1 is the second entry, so it pairs with index 1 of both arrays below.
        host.contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = host.trackInfoDialog();
        assertEquals(host.app.getResources().getStringArray(R.array.Radio164308_track_titles)[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(host.app.getResources().getStringArray(R.array.Radio164308_track_descriptions)[1], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // A file gets no status-page text, so this line stays GONE.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
