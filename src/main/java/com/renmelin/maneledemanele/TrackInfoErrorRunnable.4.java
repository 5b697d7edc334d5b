package com.renmelin.maneledemanele;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio164310 radio;
	
	TrackInfoErrorRunnable(Radio164310 activity) {
		super();
		this.radio = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed before the toast so it does not stay up after the failure.
		radio.removeDialog(3);
		
		// Notify the user that the track info couldn't be obtained.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
