/*
 * Shows the result of one item's TrackInfo lookup in the owner's dialog 2. It clears infoTask and
 * pendingInfoItem, then takes title and description from the item and artist, album and year from
 * the info, or blanks those three when info is null.
 */
package com.callelor.music;

final class Audio628059_TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio628059 owner;
	final AudioItem item;
	
	Audio628059_TrackInfoCallbackImpl(Audio628059 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info){
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
