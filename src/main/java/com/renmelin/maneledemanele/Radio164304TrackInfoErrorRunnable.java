/*
 * Removes dialog 3 from the given Radio164304 and shows a long toast saying track info could not
 * be obtained.
 */
package com.renmelin.maneledemanele;

import android.widget.Toast;

final class Radio164304TrackInfoErrorRunnable implements Runnable {

	final Radio164304 radio;

	Radio164304TrackInfoErrorRunnable(Radio164304 radio) {

		this.radio = radio;

	}


	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
