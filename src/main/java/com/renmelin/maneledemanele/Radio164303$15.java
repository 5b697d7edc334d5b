package com.renmelin.maneledemanele;

/**
 * Listener for a station info fetch started for one audio item; results show track info for that
 * item.
 */
final class Radio164303$15 implements MetadataFetchTask.ResultListener {

	final /* synthetic */ Radio164303 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio164303$15(Radio164303 radio164303, AudioItem audioItem) {
		this.this$0 = radio164303;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo stationInfo) {
		this.this$0.showTrackInfo(this.val$item, stationInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		// Error codes -3 and -1 keep the returned HTML on the activity; all other codes are
		// ignored.
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
		default:
		}
	}
}
