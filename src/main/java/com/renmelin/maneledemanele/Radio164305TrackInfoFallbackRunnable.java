package com.renmelin.maneledemanele;

/**
 * This fallback shows dialog 2 using only the item's own title and description.
 */
final class Radio164305TrackInfoFallbackRunnable implements Runnable {
    final Radio164305 radio;
	final AudioItem item;
	
    Radio164305TrackInfoFallbackRunnable(Radio164305 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		// Here pendingTrack is cleared before the fields are filled and the flag is set, unlike in
		// Radio164305TrackInfoLoadedListener.
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// With no lookup result, the looked-up fields are cleared so that values from an earlier
		// track do not show.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
