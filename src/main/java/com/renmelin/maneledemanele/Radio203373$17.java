package com.renmelin.maneledemanele;

final class Radio203373$17 implements Runnable
{
	final Radio203373 radio;
	final AudioItem item;

	Radio203373$17(Radio203373 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio203373.resetTrackInfo(this.radio);
		// Views are refreshed before the new fields are set, so they show the reset values, not
		// this item.
		Radio203373.refreshTrackInfoViews(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// No lookup result is used; only the item's own title and description are shown.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio203373.prepareTrackInfoDialog(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
