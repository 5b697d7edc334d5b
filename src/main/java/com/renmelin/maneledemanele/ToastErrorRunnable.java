/*
 * Closes the activity's dialog 3, then shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.renmelin.maneledemanele;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

	private final Radio164298 activity;

	ToastErrorRunnable(final Radio164298 activity) {
		
		this.activity = activity;
		
	}

	@Override
	public void run() {
		
		activity.removeDialog(3);
		
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    
	}
	
}
