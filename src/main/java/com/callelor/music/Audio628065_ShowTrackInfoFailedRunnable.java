/*
 * Fallback for Audio628065 that shows dialog 2 from the item alone. run removes dialog 3, clears
 * currentTask and pendingItem, and copies title and description from the item. Artist, album, year
 * and shoutcast text become empty strings, and scroll is set to 0.
 */
package com.callelor.music;

    final class Audio628065_ShowTrackInfoFailedRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.currentTask = null;
            audio.pendingItem = null;
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        Audio628065_ShowTrackInfoFailedRunnable(Audio628065 audio, AudioItem audioitem)
        {
            this.audio = audio;
            item = audioitem;
        }

        final Audio628065 audio;
        final AudioItem item;
    }
