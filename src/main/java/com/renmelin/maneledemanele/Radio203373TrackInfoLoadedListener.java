/*
 * Receives looked-up track info for one item and fills the radio's track-info fields before
 * showing dialog 2. Title and description come from the item. Artist, album and year come from the
 * TrackInfo when it is non-null; otherwise they are empty. The shoutcast field is always emptied
 * and the scroll reset. The loader and pending item are cleared as well.
 */
package com.renmelin.maneledemanele;

final class Radio203373TrackInfoLoadedListener implements TrackInfoListener
{
	final Radio203373 radio;
	final AudioItem item;

	Radio203373TrackInfoLoadedListener(Radio203373 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.trackInfoLoader = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null trackInfo produces the same display as Radio203373TrackInfoFallbackRunnable.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingItem = null;
		this.radio.showDialog(2);
	}
}
