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
		
		activity.metadataTask = null; activity.pendingTrack = null;
		// Unlike TrackInfoCallback, this drops the old dialog before setting the fields, and shows
		// only the title and description.
		activity.removeDialog(2);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
	}
	
}
