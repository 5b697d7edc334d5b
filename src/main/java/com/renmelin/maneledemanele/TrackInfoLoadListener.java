package com.renmelin.maneledemanele;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Radio164310 radio;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio164310 activity, AudioItem item) {
		super();
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before dialog 2 is shown with the new details.
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blanked so stale values
		// from an earlier track are not shown.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// After all the information is set, display it to the user.
		radio.showDialog(2);
	}
}
