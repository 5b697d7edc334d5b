package com.renmelin.maneledemanele;

/**
 * Fills the track info fields for one item and opens dialog 2, replacing dialog 3.
 */
final class Radio164303TrackInfoLoadedListener implements TrackInfoListener {
	final Radio164303 radio164303;
	final AudioItem item;

	Radio164303TrackInfoLoadedListener(Radio164303 radio164303, AudioItem audioItem) {
		this.radio164303 = radio164303;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio164303.removeDialog(3);
		// Cleared at once, before any field is written.
		this.radio164303.loadTask = null;
		this.radio164303.trackInfoTitle = this.item.title;
		// With null trackInfo, artist, album and year become empty strings, not values left from
		// an earlier dialog.
		if (trackInfo != null) {
			this.radio164303.trackInfoArtist = trackInfo.artist;
			this.radio164303.trackInfoAlbum = trackInfo.album;
			this.radio164303.trackInfoYear = trackInfo.year;
		} else {
			this.radio164303.trackInfoArtist = "";
			this.radio164303.trackInfoAlbum = "";
			this.radio164303.trackInfoYear = "";
		}
		// Always blanked on this path, whatever trackInfo holds.
		this.radio164303.trackInfoShoutcast = "";
		this.radio164303.trackInfoDescription = this.item.description;
		this.radio164303.trackInfoScrollY = 0;
		this.radio164303.showingTrackInfo = true;
		// Unlike Radio164303TrackInfoFallbackRunnable, the pending item is cleared after the fields
		// are set.
		this.radio164303.pendingItem = null;
		this.radio164303.showDialog(2);
	}
}
