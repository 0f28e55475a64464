/*
 * Receives the TrackInfo for one Audio628065 item and shows it in dialog 2 after removing dialog
 * 3. currentTask and pendingItem are cleared first, and title and description always come from the
 * item.
 */
package com.callelor.music;

    final class Audio628065_TrackInfoCallbackImpl
        implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(final TrackInfo info)
        {
            audio.removeDialog(3);
            audio.currentTask = null;
            audio.pendingItem = null;
            audio.trackInfoTitle = item.title;
            // A null info leaves artist, album and year empty rather than carrying over an earlier
            // track's values.
            if(info != null)
            {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Shoutcast text is blanked on both branches.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        Audio628065_TrackInfoCallbackImpl(Audio628065 audio, AudioItem audioitem)
        {
            this.audio = audio;
            item = audioitem;
        }

        final Audio628065 audio;
        final AudioItem item;
    }
