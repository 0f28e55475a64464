package com.callelor.music;

/**
 * TrackInfoTask listener for found track metadata  
 */
/*inner*/ final class Audio628058_TrackInfoCallbackImpl implements TrackInfoCallback {
	/*synthetic*/ final Audio628058 activity;
	final /*synthetic*/ AudioItem item;

	Audio628058_TrackInfoCallbackImpl(final Audio628058 audio, final AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	};

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before the info dialog 2 is filled and shown.
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		// the title always comes from the known item metadata
		activity.trackInfoTitle = item.title; 
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;				
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";				
		}
		// The shoutcast field is always blanked on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}  // end track info task callback
