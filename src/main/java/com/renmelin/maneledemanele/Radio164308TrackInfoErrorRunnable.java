package com.renmelin.maneledemanele;

import android.widget.Toast;

/**
 * Runnable to show a warning message in case we can't retrieve
 * track info.
 */
final class Radio164308TrackInfoErrorRunnable implements Runnable {
    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it does not stay open behind the toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    final Radio164308 radio;

    Radio164308TrackInfoErrorRunnable(Radio164308 radio) {
        this.radio = radio;
    }
}
