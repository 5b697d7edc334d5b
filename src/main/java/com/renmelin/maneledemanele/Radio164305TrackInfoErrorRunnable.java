/*
 * Removes dialog 3 from the radio, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.renmelin.maneledemanele;

import android.widget.Toast;

final class Radio164305TrackInfoErrorRunnable implements Runnable {
    final Radio164305 radio;

    Radio164305TrackInfoErrorRunnable(Radio164305 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
