/*
 * Shows dialog 2 for item without any looked-up tags, after the pending lookup on audio has been
 * cleared.
 */
package com.mivorio.dev842139.app1022214;

      /**
       * The same sequence as Audio583472TrackInfoCallback but without track info: all metadata is blank.
       */
      final class Audio583472ShowInfoRunnable implements Runnable
      {
         final Audio583473 audio;
         final AudioItem item;
         Audio583472ShowInfoRunnable( Audio583473 audio, AudioItem item ) { this.audio = audio;
                                                               this.item = item; }
         
         @Override
         public final void run()
         {
            audio.removeDialog( 3 );
            // pendingTask and pendingTrack are cleared together, before any field is filled in.
            audio.pendingTask = null;
            audio.pendingTrack = null;
            
            audio.trackInfoTitle = item.title;
            // One chained assignment sets artist, album and shoutcast to the same empty string;
            // trackInfoYear is not touched here.
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoShoutcast = "";
            // The item's URI fills the description field on this path.
            audio.trackInfoDescription = item.uri;
            // The info view opens scrolled to the top.
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog( 2 );
         }
      }
