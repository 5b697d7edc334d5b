/*
 * Checks that Radio164300's track-info dialog falls back to the track itself when the status
 * server is gone. With the server stopped after the screen opens, row 0's dialog must show the
 * track's title and description from resources and hide the server text.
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

/** Radio164300's own path: one listener takes the status-page fetch's result and its failure alike. */
@RunWith(RobolectricTestRunner.class)
public class Radio164300Test
{
    private final StationHost host = new StationHost();

    @After
    public void close()
    {
        host.close();
        StationHost.stopRadio();
    }

    @Test
    public void trackInfoShowsTheTrackItselfWhenTheServerIsGone() throws Exception
    {
        // The server runs while the screen opens and is stopped just before the info request.
        StationHost.startRadio();
        host.open("Radio164300");
        StationHost.stopRadio();
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = host.trackInfoDialog();
        String[] titles = host.app.getResources().getStringArray(R.array.Radio164300_track_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.Radio164300_track_descriptions);
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The description row keeps the track's own description when there are no server numbers.
        assertEquals(descriptions[0], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
