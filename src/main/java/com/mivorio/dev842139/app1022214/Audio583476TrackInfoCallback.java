/*
 * Completes a track-info lookup for item on audio. The pending lookup is cleared, the tags from
 * info fill artist, album and year, and dialog 2 takes the place of dialog 3.
 */
package com.mivorio.dev842139.app1022214;

final class Audio583476TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio583473 audio;
  final AudioItem item;

  Audio583476TrackInfoCallback(Audio583473 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }

  /**
   * Dialog 3 goes first. Without track info, artist, album and year become empty so no earlier
   * values remain. Title and description always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.pendingTrack = null;
    this.audio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Shoutcast text is always cleared here, whether or not info was found.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Each newly shown track starts scrolled to the top.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
