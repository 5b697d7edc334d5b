package com.renmelin.maneledemanele;

/**
 * Handles the result of a station info fetch for one audio item. Both fields are final, so a
 * listener never switches to another item or activity.
 */
final class Radio164302MetadataResultListener implements MetadataFetchTask.ResultListener 
{
	final Radio164302 radio164302;
	final AudioItem item;

		
	Radio164302MetadataResultListener( Radio164302 radio164302, AudioItem item )
	{
		 this.radio164302 = radio164302;
		 this.item = item;
	}

	
	/**
	 * Both -1 and -3 record the URL; -1 falls through into -3 on purpose. Any other status is
	 * ignored.
	 */
	@Override
	public final void onError(String url, int status) 
	{
		switch(status) 
		{
			case -1:
				
			case -3:
				radio164302.lastUrl = url; 
				break;
		}
	}

	
	@Override
	public final void onResult(ShoutcastInfo stationInfo) 
	{
		// Passes the item that was captured when this listener was created, not whatever item is
		// current at callback time.
		this.radio164302.showTrackInfo(this.item, stationInfo);
	}
}
