package com.renmelin.maneledemanele;

/**
 * This listener passes the fetched station info back to the radio object, together with the audio
 * item it was created for.
 */
final class Radio164305MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Radio164305 radio;
	final AudioItem item;

    Radio164305MetadataResultListener(Radio164305 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onResult(ShoutcastInfo info) {
		// The station info is passed on as received, together with the captured item.
		radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL.
		if (code != -3 && code != -1) {
			// Any other code leaves the last stored URL unchanged.
			return;
		}
		// The most recent URL overwrites any earlier value.
		radio.lastUrl = url;
    }
}
