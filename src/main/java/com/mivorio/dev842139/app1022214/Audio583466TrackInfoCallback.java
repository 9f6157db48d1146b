package com.mivorio.dev842139.app1022214;

final class Audio583466TrackInfoCallback implements TrackInfoCallback {
    @Override
    public void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before the info fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearInfoVars();
        audio.itemTitle = item.title;
        // With no info, the title, artist and album are set to empty strings rather than left
        // null.
        if (info != null) {
            audio.infoTitle = info.title;
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
        } else {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoExtra = "";
        audio.itemUrl = item.url;
        audio.setInfoVars();
        // infoLoaded is set before showDialog(2) is called.
        audio.infoLoaded = true;
        audio.restoreVideoState();
        audio.showDialog(2);
    }

    Audio583466TrackInfoCallback(Audio583466 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio583466 audio;
    final AudioItem item;
}
