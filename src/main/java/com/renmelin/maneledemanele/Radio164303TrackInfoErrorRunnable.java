package com.renmelin.maneledemanele;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the failure message when track info cannot be fetched.
 */
final class Radio164303TrackInfoErrorRunnable implements Runnable {
	final Radio164303 radio164303;

	Radio164303TrackInfoErrorRunnable(Radio164303 radio164303) {
		this.radio164303 = radio164303;
	}

	@Override
	public final void run() {
		// loadTask and pendingItem are not cleared here, unlike in the fallback and loaded paths.
		this.radio164303.removeDialog(3);
		Toast.makeText(this.radio164303, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
