/*
 * Checks that once a stream's info fetch has failed, later requests show the title alone. The test
 * opens the station with the server up, then stops it so the first track-info request for row 0
 * fails. It restarts the server and asks again: the title still shows and the shoutcast line stays
 * hidden.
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

/** Radio203373's own rule: a stream whose station page could not be had is not asked again. */
@RunWith(RobolectricTestRunner.class)
public class Radio203373Test
{
    private final StationHost host = new StationHost();

    @After
    public void close()
    {
        host.close();
        StationHost.stopRadio();
    }

    private Dialog trackInfo() throws Exception
    {
        // Removing the cached dialog 2 makes each call wait for a freshly built track-info dialog.
        host.station.removeDialog(2);
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        return host.trackInfoDialog();
    }

    @Test
    public void aStreamWhoseInfoFailedShowsTheTrackAloneFromThenOn() throws Exception
    {
        StationHost.startRadio();
        host.open("Radio203373");
        // With the server down, the fetch for row 0's stream cannot connect.
        StationHost.stopRadio();
        Dialog info = trackInfo();
        String title = host.app.getResources().getStringArray(R.array.Radio203373_track_titles)[0];
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // The server is reachable again, so a hidden shoutcast line below shows the earlier
        // failure still decides the dialog.
        StationHost.startRadio();
        info = trackInfo();
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
