/*
 * Failure notice for Audio628070: run removes dialog 3 from outer, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.callelor.music;

import android.widget.Toast;

final class Audio628070_ShowNoItemRunnable implements Runnable {
   final Audio628070 outer;


   Audio628070_ShowNoItemRunnable(Audio628070 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
