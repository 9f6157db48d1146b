package com.mivorio.dev842139.app1022214;

final class Audio583476$18
  implements Runnable
{
  final Audio583473 this$0;
  final AudioItem val$item;

  Audio583476$18(Audio583473 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  /**
   * Same dialog as a successful lookup, but only the item's title and description are kept. Other
   * fields are cleared so earlier values don't carry over.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingTrack = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
