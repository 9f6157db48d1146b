package com.mivorio.dev842139.app1022214;

final class Audio583476$17
  implements TrackInfoCallback
{
  final Audio583476 this$0;
  final AudioItem val$item;

  Audio583476$17(Audio583476 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  /**
   * Dialog 3 goes first. Without track info, artist, album and year become empty so no earlier
   * values remain. Title and description always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    Audio583476.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    if (info != null)
    {
      this.this$0.trackArtist = info.artist;
      this.this$0.trackAlbum = info.album;
      this.this$0.trackYear = info.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio583476.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio583476.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
