package com.renmelin.maneledemanele;

/**
 * Fills the track info fields for one item and opens dialog 2, replacing dialog 3.
 */
final class Radio164303$16 implements TrackInfoListener {
	final /* synthetic */ Radio164303 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio164303$16(Radio164303 radio164303, AudioItem audioItem) {
		this.this$0 = radio164303;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.loadTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		// Unlike Radio164303$17, the pending item is cleared after the fields are set.
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
}
