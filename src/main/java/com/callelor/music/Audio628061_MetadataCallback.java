package com.callelor.music;

/**
 * Forwards a metadata lookup result for one item to the owner's track-info display.
 */
final class Audio628061_MetadataCallback implements MetadataLoadTask.PlaylistListener {
	final Audio628061 owner;
	final AudioItem item;
	
	Audio628061_MetadataCallback(Audio628061 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result){
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errId){
		// Only error codes -3 and -1 keep the failed stream URL on the owner; other errors are
		// dropped.
		if (errId == -3 || errId == -1)
			owner.lastBadHtml = html;
	}

}
