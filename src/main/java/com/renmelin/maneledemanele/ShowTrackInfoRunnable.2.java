/*
 * Shows the track info dialog for an item using only its own title and description. It closes the
 * progress dialog and popups, clears the artist, album, year and shoutcast fields, asks for track
 * art, then opens the dialog.
 */
package com.renmelin.maneledemanele;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio164306 radio;
	final AudioItem item;
	ShowTrackInfoRunnable(final Radio164306 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void run()
    {
    	radio.removeDialog(3); // Track info progress dialog
    	radio.dismissTrackInfoProgressDialog();
    	radio.dismissPopups();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.retrieveTrackArt();
    	radio.showingTrackInfo = true;
    	radio.showDialog(2); // Track info dialog
    }
}
