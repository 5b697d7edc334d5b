/*
 * Closes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renmelin.maneledemanele;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio164306 radio;
	TrackInfoErrorRunnable(final Radio164306 radio)
	{
		this.radio = radio;
	}
    @Override
    public final void run()
    {
    	radio.removeDialog(3); // Track info progress dialog
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
