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
		radio.updateArtistName();
		radio.trackTitle = item.title;
		// A null info still shows the dialog, with artist, album and genre blanked so stale values
		// from an earlier track are not shown.
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackGenre = info.genre;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackGenre = "";
		}
		radio.trackComment = "";
		radio.trackDescription = item.description;
		radio.displayTrackInfo();
		radio.infoDialogChanged = true;
		// Metadata is refreshed after the fields are set, so it uses the new track values.
		radio.updateMetadata();
		// After all the information is set, display it to the user.
		radio.showDialog(2);
	}
}
