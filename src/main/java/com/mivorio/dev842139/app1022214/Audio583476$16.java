package com.mivorio.dev842139.app1022214;

final class Audio583476$16
  implements TrackDataSource.ResponseListener
{
  final Audio583473 this$0;
  final AudioItem val$item;

  Audio583476$16(Audio583473 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  /**
   * Forwards the response with the item captured at construction.
   */
  @Override
  public final void onResponse(ServerResponse response)
  {
    this.this$0.showTrackInfo(this.val$item, response);
  }

  /**
   * Only codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped.
   */
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = message;
  }
}
