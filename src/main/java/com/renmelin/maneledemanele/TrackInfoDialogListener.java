/*
 * Receives the track info looked up for an item and clears the radio's pending task and item. It
 * fills the track info fields from the result plus the item's title and description, then opens
 * the track info dialog.
 */
package com.renmelin.maneledemanele;

final class TrackInfoDialogListener implements TrackInfoListener
{
	final Radio164306 radio;
	final AudioItem item;
	TrackInfoDialogListener(final Radio164306 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
    	radio.removeDialog(3); // Track info progress dialog
    	radio.pendingTask = null;
    	radio.pendingItem = null;
    	radio.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with the artist, album and year left blank.
    	if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.showingTrackInfo = true;
    	radio.showDialog(2); // Track info dialog
    }
}
