/*
 * Fills the radio screen's track info from the AudioItem's title and description only, blanks the
 * other fields, then closes dialog 3 and opens dialog 2.
 */
package com.renmelin.maneledemanele;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio164309 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio164309 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.updateRefreshMenuItem();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
