package com.renmelin.maneledemanele;

import android.widget.Toast;

/**
 * On failure, this removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio164305TrackInfoErrorRunnable implements Runnable {
    final Radio164305 radio;

    Radio164305TrackInfoErrorRunnable(Radio164305 radio164305) {
		radio = radio164305;
	}
	
    @Override
    public final void run() {
		radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
