/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.renmelin.maneledemanele;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio164309 radio;

	TrackInfoErrorRunnable(Radio164309 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
