/*
 * Ends a failed track-info lookup: dialog 3 goes away and a long toast is shown. pendingTask,
 * pendingTrack and the info fields stay as they are.
 */
package com.mivorio.dev842139.app1022214;

import android.widget.Toast;

final class Audio583476ErrorRunnable
  implements Runnable
{
  final Audio583473 audio;

  Audio583476ErrorRunnable(Audio583473 activity)
  {
    this.audio = activity;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
