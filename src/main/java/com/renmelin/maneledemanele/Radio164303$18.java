package com.renmelin.maneledemanele;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the failure message when track info cannot be fetched.
 */
final class Radio164303$18 implements Runnable {
	final /* synthetic */ Radio164303 this$0;

	Radio164303$18(Radio164303 radio164303) {
		this.this$0 = radio164303;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
