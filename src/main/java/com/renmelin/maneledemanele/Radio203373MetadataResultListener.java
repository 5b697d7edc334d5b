/*
 * Receives the outcome of a metadata fetch for one audio item of a Radio203373. An error with code
 * -3 or -1 records the failing URL in the radio's lastBadUrl. A result is handed, together with
 * the item, to the radio's scheduleTrackInfo.
 */
package com.renmelin.maneledemanele;

final class Radio203373MetadataResultListener implements MetadataFetchTask.ResultListener
{
	final Radio203373 radio;
	final AudioItem item;

	Radio203373MetadataResultListener(Radio203373 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// the URL is only kept for these error codes
		if ((errorCode == -3) || (errorCode == -1))
			this.radio.lastBadUrl = url;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.radio.scheduleTrackInfo(this.item, info);
	}
}
