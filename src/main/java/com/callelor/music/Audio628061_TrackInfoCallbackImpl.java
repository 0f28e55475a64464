/*
 * Shows one item's TrackInfo in Audio628061's dialog 2 after removing dialog 3. trackInfoTaskRef
 * and trackInfoItem are cleared, and title and description always come from the item.
 */
package com.callelor.music;

final class Audio628061_TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio628061 owner;
	final AudioItem item;
	
	Audio628061_TrackInfoCallbackImpl(Audio628061 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info){
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTaskRef = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from an earlier track do not
		// remain.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is blanked on both branches, since only artist, album and year are read
		// from info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
