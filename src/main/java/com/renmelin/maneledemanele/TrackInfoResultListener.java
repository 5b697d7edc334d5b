package com.renmelin.maneledemanele;

/**
 * Passes successful metadata to the radio screen; on failure it only keeps the stream URL for
 * codes -3 and -1.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Radio164309 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio164309 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Other codes are ignored, and lastBadUrl keeps its previous value.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
}
