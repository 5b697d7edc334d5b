package com.renmelin.maneledemanele;

/**
 * Passes successful metadata to the radio screen; on failure it only keeps the bad HTML for
 * offsets -3 and -1.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Radio164309 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio164309 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String badHtml, int metadataOffset) {
		// Other offsets are ignored, and lastBadHtml keeps its previous value.
		switch (metadataOffset) {
		case -3:
		case -1:
			radio.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
