/*
 * Finishes a track-info lookup on audio. The pending lookup is cleared, the looked-up artist and
 * album are shown if there are any, and the item supplies its own title and URI.
 */
package com.mivorio.dev842139.app1022214;

      /**
       * Once track info arrives, fills the track fields from item and trackInfo and swaps dialog 3
       * for dialog 2.
       */
      final class Audio583472TrackInfoCallback implements TrackInfoCallback
      {
         final Audio583473 audio;
         final AudioItem item;
         Audio583472TrackInfoCallback( Audio583473 audio, AudioItem item ) { this.audio = audio;
                                                               this.item = item; }
         
         @Override
         public final void onTrackInfo( TrackInfo trackInfo )
         {
            audio.removeDialog( 3 );
            audio.pendingTask = null;
            audio.pendingTrack = null;
            audio.trackInfoTitle = item.title;
            // A null trackInfo empties both fields, so the previous track's values are not left in
            // them.
            if ( null != trackInfo )
            {
               audio.trackInfoArtist = trackInfo.artist;
               audio.trackInfoAlbum = trackInfo.album;
            }
            else
              audio.trackInfoArtist = audio.trackInfoAlbum = "";
            // Shoutcast text is always cleared on this path, and trackInfoYear keeps whatever
            // value it had.
            audio.trackInfoShoutcast = "";
            // The description field holds the item's URI, not its description.
            audio.trackInfoDescription = item.uri;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog( 2 );
         }
      }
