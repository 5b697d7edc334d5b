package com.renmelin.maneledemanele;

/**
 * Listener for a station info fetch started for one audio item; results show track info for that
 * item.
 */
final class Radio164303MetadataResultListener implements MetadataFetchTask.ResultListener {

	/**
	 * Fixed at construction, so a late result still refers to the item that started the fetch.
	 */
	final Radio164303 radio164303;
	final AudioItem item;

	Radio164303MetadataResultListener(Radio164303 radio164303, AudioItem audioItem) {
		this.radio164303 = radio164303;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo stationInfo) {
		this.radio164303.showTrackInfo(this.item, stationInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		// Error codes -3 and -1 keep the stream URL on the activity; all other codes are
		// ignored.
		case -3:
		case -1:
			this.radio164303.lastBadUrl = url;
		// The default branch is empty, so the missing break after the store changes nothing.
		default:
		}
	}
}
