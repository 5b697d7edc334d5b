/*
 * On run, removes the radio's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string, using the radio as the Context.
 */
package com.renmelin.maneledemanele;

import android.widget.Toast;

final class Radio203373TrackInfoErrorRunnable implements Runnable
{
	final Radio203373 radio;

	Radio203373TrackInfoErrorRunnable(Radio203373 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
