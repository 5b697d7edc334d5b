/*
 * Dismisses dialog 3, refreshes the activity, copies the item's title and description into its
 * track fields with the rest blanked, then shows dialog 2.
 */
package com.renmelin.maneledemanele;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio164310 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio164310 activity, AudioItem item) {
		super();
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.updateArtistName();
		radio.updateMetadata();
		radio.trackTitle = item.title;
		// Blanked so an earlier track's values are not shown with this item.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackGenre = "";
		radio.trackComment = "";
		radio.trackDescription = item.description;
		radio.displayTrackInfo();
		radio.infoDialogChanged = true;
		// After all the information is set, display it to the user.
		radio.showDialog(2);
	}
}
