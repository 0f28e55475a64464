/*
 * Listener for one item's metadata load. onResult passes the download result and the stored item
 * to the activity's showTrackInfo.
 */
package com.callelor.music;

    final class Audio628065_MetadataCallback implements MetadataLoadTask.PlaylistListener
    {
        Audio628065_MetadataCallback(Audio628065 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult result)
        {
            audio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int errorCode)
        {
            // Only codes -3 and -1 store the message in lastBadHtml. Any other code leaves that
            // field as it was.
            if(errorCode == -3 || 
               errorCode == -1)
                audio.lastBadHtml = html;
        }

        final Audio628065 audio;
        final AudioItem item;
    }
