/*
 * Opens Radio164310 through StationHost and picks track info from row 1's context menu. It then
 * checks the dialog's title and description against index 1 of the station's title and description
 * arrays. The test starts the server; close() stops it with the screens.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio164310's file branch of track info (its own callback on StreamInfoTask), which the live-only walk does not take. */
@RunWith(RobolectricTestRunner.class)
public class Radio164310Test
{
    private final StationHost host = new StationHost();

    @After
    public void close()
    {
        host.close();
        StationHost.stopRadio();
    }

    @Test
    public void trackInfoOfAFileShowsTheTrack() throws Exception
    {
        StationHost.startRadio();
        host.open("Radio164310");
        // Row 1 pairs with index 1 in both assertions below.
        host.contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = host.trackInfoDialog();
        assertEquals(host.app.getResources().getStringArray(R.array.Radio164310_track_titles)[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(host.app.getResources().getStringArray(R.array.Radio164310_track_descriptions)[1], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
