package com.mivorio.dev842139.app1022214;

final class Audio583476$17
  implements TrackInfoCallback
{
  final Audio583473 this$0;
  final AudioItem val$item;

  Audio583476$17(Audio583473 activity, AudioItem item)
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
    this.this$0.pendingTask = null;
    this.this$0.pendingTrack = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
