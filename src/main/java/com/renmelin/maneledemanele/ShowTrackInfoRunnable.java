package com.renmelin.maneledemanele;

final class ShowTrackInfoRunnable implements Runnable {

	private final Radio164298 activity;
	private final AudioItem item;

	ShowTrackInfoRunnable(final Radio164298 activity, final AudioItem item) {
		
		this.activity = activity;
		this.item = item;
		
	}

	@Override
	public void run() {
		
		activity.removeDialog(3);
		
		activity.stopTrackInfoFetch();
		// Unlike TrackInfoCallback, this builds the dialog before setting the fields, and shows
		// only the title and description.
		activity.buildTrackInfoDialog();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
	}
	
}
