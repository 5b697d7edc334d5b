/*
 * Fills Radio164302's track-info fields from a fetched TrackInfo, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the item, and the shoutcast field is always
 * cleared. Artist, album and year come from trackInfo, or become empty strings when it is null.
 * The pending task and pending track are both cleared, and the scroll position is reset to 0.
 */
package com.renmelin.maneledemanele;

final class Radio164302TrackInfoLoadedListener implements TrackInfoListener 
{
	final Radio164302 radio164302;
	final AudioItem item;

	
	Radio164302TrackInfoLoadedListener( Radio164302 radio164302, AudioItem item )
	{
		this.radio164302 = radio164302;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		radio164302.removeDialog(3);
		this.radio164302.pendingTask = null;
		
		radio164302.trackInfoTitle = item.title;
		
		if( trackInfo != null )
		{				
			radio164302.trackInfoArtist = trackInfo.artist;
			radio164302.trackInfoAlbum = trackInfo.album;
			radio164302.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio164302.trackInfoArtist = "";
			radio164302.trackInfoAlbum = "";
			radio164302.trackInfoYear = ""; 
		}
		
		radio164302.trackInfoShoutcast = "";		
		radio164302.trackInfoDescription = item.description;
	
		this.radio164302.trackInfoScrollY = 0;
	
		radio164302.trackInfoShowing = true;
			
		this.radio164302.pendingTrack = null;
		
		radio164302.showDialog(2);
	}
}
