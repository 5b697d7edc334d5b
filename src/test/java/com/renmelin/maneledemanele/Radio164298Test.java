/*
 * Checks that Radio164298's track-info dialog still opens when the status fetch fails. The screen
 * opens with the RadioServer running, the server is then stopped, and row 0's dialog must show the
 * track title with the server text hidden.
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

/** Radio164298's own track-info path: a failed status fetch still opens dialog 2, with the track alone. */
@RunWith(RobolectricTestRunner.class)
public class Radio164298Test
{
    private final StationHost host = new StationHost();

    /**
     * Runs after the test, which has already stopped the server itself.
     */
    @After
    public void close()
    {
        host.close();
        StationHost.stopRadio();
    }

    @Test
    public void trackInfoFallsBackToTheTrackWhenTheServerIsGone() throws Exception
    {
        StationHost.startRadio();
        host.open("Radio164298");
        // Stopped after opening, so the screen loads normally and only the info fetch fails.
        StationHost.stopRadio();
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = host.trackInfoDialog();
        assertEquals(host.app.getResources().getStringArray(R.array.Radio164298_track_titles)[0],
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
