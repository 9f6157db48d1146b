/*
 * Closes dialog 3 on audio and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev842139.app1022214;

import android.widget.Toast;

final class Audio583466ErrorRunnable implements Runnable {
    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Audio583466ErrorRunnable(Audio583473 audio) {
        this.audio = audio;
    }
    
    final Audio583473 audio;
}
