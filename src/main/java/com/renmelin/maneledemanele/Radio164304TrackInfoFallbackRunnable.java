/*
 * Shows track info built only from the AudioItem. It removes dialog 3, resets the activity's track
 * info, takes title and description from the item, blanks the other fields, scrolls back to the
 * top and opens dialog 2.
 */
package com.renmelin.maneledemanele;

final class Radio164304TrackInfoFallbackRunnable implements Runnable {

	final Radio164304 radio;
	final AudioItem item;

	Radio164304TrackInfoFallbackRunnable(Radio164304 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;

	}


	@Override
    public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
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
