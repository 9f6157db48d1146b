package com.mivorio.dev842139.app1022214;

import android.widget.Toast;

final class Audio583476$19
  implements Runnable
{
  final Audio583473 this$0;

  Audio583476$19(Audio583473 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
