package com.renmelin.maneledemanele;

/**
 * Forwards metadata results for one item to the activity.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
	
	private final Radio164298 activity;
	private final AudioItem item;

	MetadataResultListener(final Radio164298 activity, final AudioItem item) {
		
		this.activity = activity;
		this.item = item;
		
	}

	@Override
	public void onResult(ShoutcastInfo info) {
		
		activity.showTrackInfo(item, info);
		
	}

	@Override
	public void onError(String url, int error) {

		switch (error) {
		
		// For error codes -3 and -1 the URL is kept on the activity. All other codes are ignored.
		case -3:
		case -1:
			activity.lastBadUrl = url;
			break;
		
		}
		
	}
		
}
