/*
 * On run, shows track details built only from the item. It removes dialog 3, clears
 * trackInfoLoader and pendingItem, and takes the title and description from the item. Artist,
 * album, year and shoutcast are set to empty strings and the scroll resets to 0. All of these
 * fields are assigned before showDialog(2) is called.
 */
package com.renmelin.maneledemanele;

final class Radio203373TrackInfoFallbackRunnable implements Runnable
{
	final Radio203373 radio;
	final AudioItem item;

	Radio203373TrackInfoFallbackRunnable(Radio203373 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.trackInfoLoader = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
