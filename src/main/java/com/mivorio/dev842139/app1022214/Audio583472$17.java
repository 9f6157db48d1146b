package com.mivorio.dev842139.app1022214;

      /**
       * Once track info arrives, fills the track fields from item and trackInfo, starts the remote
       * audio service and swaps dialog 3 for dialog 2.
       */
      final class Audio583472$17 implements TrackInfoCallback
      {
         final Audio583472 audio;
         final AudioItem item;
         Audio583472$17( Audio583472 audio, AudioItem item ) { this.audio = audio;
                                                               this.item = item; }
         
         @Override
         public final void onTrackInfo( TrackInfo trackInfo )
         {
            audio.removeDialog( 3 );
            audio.freeLastStreamUri();
            audio.trackTitle = item.title;
            if ( null != trackInfo )
            {
               audio.trackArtist = trackInfo.artist;
               audio.trackAlbum = trackInfo.album;
               audio.trackArtworkUrl = trackInfo.artworkUrl;
            }
            else
              audio.trackArtist = audio.trackAlbum = audio.trackArtworkUrl = "";
            audio.trackGenre = "";
            audio.trackUrl = item.url;
            audio.startRemoteAudioService();
            audio.usingRemoteAudioService = true;
            audio.clearAudioServiceHandlers();
            audio.showDialog( 2 );
         }
      }
