/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained; no other
 * state on radio changes.
 */
package com.renmelin.maneledemanele;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Radio164307 radio;

    TrackInfoErrorToast( Radio164307 radio )
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
