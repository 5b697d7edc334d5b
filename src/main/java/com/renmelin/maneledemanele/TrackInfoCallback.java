/*
 * Fills the activity's track-info fields from the item's title and description and from the
 * artist, album and year of the TrackInfo, then shows dialog 2 again. It first closes dialog 3 and
 * clears metadataTask and pendingTrack. A null TrackInfo leaves artist, album and year empty.
 */
package com.renmelin.maneledemanele;

final class TrackInfoCallback implements TrackInfoListener {
	
	private final Radio164298 activity;
	private final AudioItem item;

	TrackInfoCallback(final Radio164298 activity, final AudioItem item) {
		
		this.activity = activity;
		this.item = item;
		
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		activity.removeDialog(3);
		
		activity.metadataTask = null; activity.pendingTrack = null;
		
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
			
		} else {
			
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// The fields are set before showDialog(2), whose onPrepareDialog shows the new values.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// removeDialog discards the cached dialog, so showDialog builds a new one.
		activity.removeDialog(2);
		activity.showDialog(2);
		
	}
	
}
