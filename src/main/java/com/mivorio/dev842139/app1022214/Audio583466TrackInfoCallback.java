package com.mivorio.dev842139.app1022214;

final class Audio583466TrackInfoCallback implements TrackInfoCallback {
    @Override
    public void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before the info fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        // With no info, the artist and album are set to empty strings rather than left
        // null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.uri;
        audio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio583466TrackInfoCallback(Audio583473 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio583473 audio;
    final AudioItem item;
}
