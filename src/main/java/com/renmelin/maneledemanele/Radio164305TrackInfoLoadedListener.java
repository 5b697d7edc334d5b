/*
 * Receives the track info for one audio item and fills the radio's track info fields from it and
 * the item. It then clears the pending task and track and shows dialog 2.
 */
package com.renmelin.maneledemanele;

final class Radio164305TrackInfoLoadedListener implements TrackInfoListener {
    final Radio164305 radio;
	final AudioItem item;

    Radio164305TrackInfoLoadedListener(Radio164305 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
		    radio.trackInfoArtist = trackInfo.artist;
		    radio.trackInfoAlbum = trackInfo.album;
		    radio.trackInfoYear = trackInfo.year;
		}
		else {
		    // A null trackInfo still overwrites these fields with empty strings, so no values from
		    // an earlier track remain.
		    radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// The flag is set before pendingTrack is cleared and before dialog 2 is shown.
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
    }
}
