/*
 * Ties one item to a TrackDataSource request, so that the outcome reaches audio together with that
 * item. Apart from lastBadHtml, the listener changes nothing on the activity.
 */
package com.mivorio.dev842139.app1022214;

      /**
       * Passes server responses for item to audio. onError stores the reason only for error types
       * -3 and -1 and drops all others.
       */
      final class Audio583472ResponseListener implements TrackDataSource.ResponseListener
      {
         final Audio583473 audio;
         final AudioItem item;
         Audio583472ResponseListener( Audio583473 audio, AudioItem item ) { this.audio = audio;
                                                               this.item = item; }
         
         @Override
         public final void onResponse( ServerResponse response )
         {
            // The item captured at construction goes along, so showTrackInfo knows which track the
            // response belongs to.
            audio.showTrackInfo( item, response );
         }
         
         @Override
         public final void onError( String reason, int errorType )
         {
            if ( errorType == -3 || errorType == -1 )
               audio.lastBadHtml = reason;
         }
      }
