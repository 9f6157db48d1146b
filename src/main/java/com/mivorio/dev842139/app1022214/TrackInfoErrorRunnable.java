/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app1022214;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio583473 activity;

    TrackInfoErrorRunnable(Audio583473 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
