package com.callelor.music;

/**
 * MetadataLoadTask listener for loaded metadata 
 */
/*inner*/ final class Audio628058_MetadataCallback implements MetadataLoadTask.PlaylistListener {
	/*synthetic*/ final Audio628058 activity;
	final /*synthetic*/ AudioItem item;
	
	Audio628058_MetadataCallback(final Audio628058 audio, final AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String msg, int code) {
		// Only codes -3 and -1 keep the message; every other error is dropped without notice.
		if (code == -3 || code == -1)
			activity.lastBadHtml = msg;
	}
} // end listener for loaded metadata
