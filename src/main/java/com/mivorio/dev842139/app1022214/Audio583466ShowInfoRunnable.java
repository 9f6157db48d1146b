package com.mivorio.dev842139.app1022214;

final class Audio583466ShowInfoRunnable implements Runnable {
    @Override
    public void run() {
        // This does the same as the track info callback but has no track data. All info fields are
        // empty.
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.uri;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio583466ShowInfoRunnable(Audio583473 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio583473 audio;
    final AudioItem item;
}
