/*
 * Handles a track lookup result on Radio164304 by removing dialog 3 and resetting the track info.
 * Title and description come from the AudioItem; artist, album and year come from the result, or
 * are empty strings when it is null. It then blanks the Shoutcast field, resets scrolling and
 * opens dialog 2.
 */
package com.renmelin.maneledemanele;

final class Radio164304TrackInfoLoadedListener implements TrackInfoListener {

	final Radio164304 radio;
	final AudioItem item;

	Radio164304TrackInfoLoadedListener(Radio164304 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;

	}


	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}


}
