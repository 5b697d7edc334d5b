package com.renmelin.maneledemanele;

/**
 * Fallback that shows only the item's own title and description, with all fetched fields blank.
 */
final class Radio164303$17 implements Runnable {
	final /* synthetic */ Radio164303 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio164303$17(Radio164303 radio164303, AudioItem audioItem) {
		this.this$0 = radio164303;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.loadTask = null;
		// The pending item is cleared before the fields are reset, the scroll position afterwards.
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
