package com.mivorio.dev842139.app1022214;

final class Audio583476$18
  implements Runnable
{
  final Audio583476 this$0;
  final AudioItem val$item;

  Audio583476$18(Audio583476 activity, AudioItem item)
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
    Audio583476.access$5300(this.this$0);
    Audio583476.access$5500(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio583476.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
