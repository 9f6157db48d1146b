/*
 * Relays the outcome of one TrackDataSource request to audio for a single item. A response goes to
 * showTrackInfo, and some errors leave their message in lastBadHtml. The listener holds no state
 * beyond these two references.
 */
package com.mivorio.dev842139.app1022214;

final class Audio583476ResponseListener
  implements TrackDataSource.ResponseListener
{
  final Audio583473 audio;
  final AudioItem item;

  Audio583476ResponseListener(Audio583473 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }

  /**
   * Forwards the response with the item captured at construction.
   */
  @Override
  public final void onResponse(ServerResponse response)
  {
    this.audio.showTrackInfo(this.item, response);
  }

  /**
   * Only codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped.
   */
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = message;
  }
}
