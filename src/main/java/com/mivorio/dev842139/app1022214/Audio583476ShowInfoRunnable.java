/*
 * Opens dialog 2 for item without looked-up tags. Before that it drops dialog 3 and the pending
 * lookup on audio.
 */
package com.mivorio.dev842139.app1022214;

final class Audio583476ShowInfoRunnable
  implements Runnable
{
  final Audio583473 audio;
  final AudioItem item;

  Audio583476ShowInfoRunnable(Audio583473 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }

  /**
   * Same dialog as a successful lookup, but only the item's title and description are kept. Other
   * fields are cleared so earlier values don't carry over.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The pending lookup is cleared before any field is set, in the same order the callback uses.
    this.audio.pendingTask = null;
    this.audio.pendingTrack = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    // Unlike Audio583472ShowInfoRunnable, the description comes from the item's description and
    // not from its URI.
    this.audio.trackInfoDescription = this.item.description;
    // The info view opens at the top.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
