/*
 * Passes a probe result for its item to showTrackInfo; on error it keeps the HTML only for codes
 * -3 and -1.
 */
package com.callelor.music;

final class TrackProbeListener implements MetadataLoadTask.PlaylistListener {
	
	final Audio628062	activity;
	final AudioItem		item;
	
	TrackProbeListener(Audio628062 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}

}
