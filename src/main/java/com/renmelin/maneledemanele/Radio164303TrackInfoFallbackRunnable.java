package com.renmelin.maneledemanele;

/**
 * Fallback that shows only the item's own title and description, with all fetched fields blank.
 */
final class Radio164303TrackInfoFallbackRunnable implements Runnable {
	final Radio164303 radio164303;
	final AudioItem item;

	Radio164303TrackInfoFallbackRunnable(Radio164303 radio164303, AudioItem audioItem) {
		this.radio164303 = radio164303;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, as in the loaded listener.
		this.radio164303.removeDialog(3);
		this.radio164303.loadTask = null;
		// The pending item is cleared before the fields are reset, the scroll position afterwards.
		this.radio164303.pendingItem = null;
		this.radio164303.trackInfoTitle = this.item.title;
		this.radio164303.trackInfoArtist = "";
		this.radio164303.trackInfoAlbum = "";
		this.radio164303.trackInfoYear = "";
		this.radio164303.trackInfoShoutcast = "";
		this.radio164303.trackInfoDescription = this.item.description;
		this.radio164303.trackInfoScrollY = 0;
		// Set before showDialog(2), so the dialog being built sees that track info is showing.
		this.radio164303.showingTrackInfo = true;
		this.radio164303.showDialog(2);
	}
}
