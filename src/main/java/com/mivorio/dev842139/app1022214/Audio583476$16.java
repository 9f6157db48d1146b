package com.mivorio.dev842139.app1022214;

final class Audio583476$16
  implements ServerRequest.ResponseListener
{
  final Audio583476 this$0;
  final AudioItem val$item;

  Audio583476$16(Audio583476 activity, AudioItem item)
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
    Audio583476.access$3300(this.this$0, this.val$item, response);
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
