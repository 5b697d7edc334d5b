package com.renmelin.maneledemanele;

/**
 * Listener for station info lookups that shows the result and keeps the stream URL for statuses -3
 * and -1.
 */
final class Radio164304MetadataResultListener implements MetadataFetchTask.ResultListener {

	final Radio164304 radio;
	final AudioItem item;

	Radio164304MetadataResultListener(Radio164304 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;

	}


	@Override
    public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}


	@Override
    public final void onError(String url, int code) {
		// Only statuses -3 and -1 keep the stream URL; any other error code is dropped silently.
		switch (code) {

		case -3:
		case -1:
			radio.lastBadUrl = url;
			break;

		}
	}


}
