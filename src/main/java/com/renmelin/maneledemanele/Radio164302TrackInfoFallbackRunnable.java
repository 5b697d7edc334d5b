/*
 * Shows the track-info dialog using only the audio item's own title and description. It clears the
 * pending task and track, blanks the artist, album, year and shoutcast fields, resets the scroll
 * to 0, and marks the info as showing. It then removes dialog 3 and shows dialog 2.
 */
package com.renmelin.maneledemanele;

final class Radio164302TrackInfoFallbackRunnable implements Runnable 
{
	final Radio164302 radio164302;
	final AudioItem item;

	
	Radio164302TrackInfoFallbackRunnable( Radio164302 radio164302, AudioItem item )
	{
		this.radio164302 = radio164302;
		this.item = item;
	}

	
	@Override
	public final void run()
	{
		radio164302.removeDialog(3);
		this.radio164302.pendingTask = null;
		
		this.radio164302.pendingTrack = null;
		
		radio164302.trackInfoTitle = item.title;		
		radio164302.trackInfoArtist = "";
		radio164302.trackInfoAlbum = "";
		radio164302.trackInfoYear = "";
		radio164302.trackInfoShoutcast = "";		
		radio164302.trackInfoDescription = item.description;
		
		this.radio164302.trackInfoScrollY = 0;
		
		radio164302.trackInfoShowing = true;
			
		radio164302.showDialog(2);
	}	
}
