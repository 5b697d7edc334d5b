package com.renmelin.maneledemanele;

/**
 * Listener for station info lookups that shows the result and keeps the error text for statuses -3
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
    public final void onError(String error, int statusCode) {
		// Only statuses -3 and -1 keep the error text; any other error code is dropped silently.
		switch (statusCode) {

		case -3:
		case -1:
			radio.lastBadHtml = error;
			break;

		}
	}


}
