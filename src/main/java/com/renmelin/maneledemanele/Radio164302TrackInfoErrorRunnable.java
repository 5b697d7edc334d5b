/*
 * Removes dialog 3 from Radio164302 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renmelin.maneledemanele;

import android.widget.Toast;

final class Radio164302TrackInfoErrorRunnable implements Runnable 
{
	final Radio164302 radio164302;

	
	Radio164302TrackInfoErrorRunnable( Radio164302 radio164302 )
	{
		this.radio164302 = radio164302;
	}

	
	@Override
	public final void run()
	{
		radio164302.removeDialog(3);
		Toast.makeText(this.radio164302, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
