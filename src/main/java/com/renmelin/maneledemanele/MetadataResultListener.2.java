package com.renmelin.maneledemanele;

/**
 * Passes metadata fetch results for one item on to the radio activity.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener
{
	final Radio164306 radio;
	final AudioItem item;
    
    MetadataResultListener(final Radio164306 radio,
    					   final AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }
			    	
	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo)
	{
		radio.showShoutcastInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(final String url, final int resultCode)
	{
		switch(resultCode)
		{
			// Result codes -3 and -1 keep the URL that could not be used in lastBadUrl. Every
			// other code is ignored.
			case -3:
			case -1:
				// Keep the URL that could not be used
				radio.lastBadUrl = url;
				break;
			case 0:
			case -2:
			default:
				break;
		}
	}
}
