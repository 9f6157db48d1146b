package com.mivorio.dev842139.app1022214;

      /**
       * The same start sequence as Audio583472$17 but without track info. Here the handlers are
       * cleared before the service starts, and all metadata is blank.
       */
      final class Audio583472$18 implements Runnable
      {
         final Audio583472 audio;
         final AudioItem item;
         Audio583472$18( Audio583472 audio, AudioItem item ) { this.audio = audio;
                                                               this.item = item; }
         
         @Override
         public final void run()
         {
            audio.removeDialog( 3 );
            audio.freeLastStreamUri();
            audio.clearAudioServiceHandlers();
            
            audio.trackTitle = item.title;
            audio.trackArtist = audio.trackAlbum = audio.trackArtworkUrl = audio.trackGenre = "";
            audio.trackUrl = item.url;
            audio.startRemoteAudioService();
            audio.usingRemoteAudioService = true;
            audio.showDialog( 2 );
         }
      }
