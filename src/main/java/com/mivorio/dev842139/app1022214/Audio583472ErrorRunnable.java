/*
 * Unlike the success paths, it leaves pendingTask, pendingTrack and the track-info fields of audio
 * as they are.
 */
package com.mivorio.dev842139.app1022214;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio583472ErrorRunnable implements Runnable
      {
         final Audio583473 audio;
         Audio583472ErrorRunnable( Audio583473 audio ) { this.audio = audio; }
         
         @Override
         public final void run()
         {
            // Dialog 3 is removed first, so it does not stay up behind the toast.
            audio.removeDialog( 3 );
            Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
         }
      }
