package com.renmelin.maneledemanele;

/**
 * This listener passes the fetched station info back to the radio object, together with the audio
 * item it was created for.
 */
final class Radio164305MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Radio164305 radio;
	final AudioItem item;

    Radio164305MetadataResultListener(Radio164305 radio164305, AudioItem audioitem) {
		radio = radio164305;
		item = audioitem;
	}
	
    @Override
    public final void onResult(ShoutcastInfo stationinfo) {
		// The station info is passed on as received, together with the captured item.
		radio.showTrackInfo(item, stationinfo);
    }

    @Override
    public final void onError(String s, int event_code) {
		// Only codes -3 and -1 store the text.
		if (event_code != -3 && event_code != -1) {
			// Any other code leaves the last stored text unchanged.
			return;
		}
		// The most recent text overwrites any earlier value.
		radio.lastHtml = s;
    }
}
