package com.renmelin.maneledemanele;

final class ShoutcastResultListener implements MetadataFetchTask.ResultListener {
	
	final Radio164310 radio;
	final AudioItem item;
	
	ShoutcastResultListener(Radio164310 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the URL; other error codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			// Remembered so this stream's metadata is not fetched again.
			radio.lastBadUrl = url;
			break;
		}
	}
}
