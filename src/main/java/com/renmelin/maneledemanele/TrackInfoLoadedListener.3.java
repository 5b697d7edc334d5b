/*
 * Receives fetched TrackInfo and fills the radio screen's fields from it plus the item's title and
 * description, then closes dialog 3, refreshes the menu item and opens dialog 2.
 */
package com.renmelin.maneledemanele;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio164309 radio;
	final AudioItem item;

	TrackInfoLoadedListener(Radio164309 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of whatever values were there before.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.updateRefreshMenuItem();
		radio.showDialog(2);
	}
}
