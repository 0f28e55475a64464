/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.callelor.music;

import android.widget.Toast;

final class Audio628071_ShowNoItemRunnable implements Runnable {
   final Audio628071 audio;

   Audio628071_ShowNoItemRunnable(Audio628071 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dismisses dialog 3.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
