package com.mivorio.dev842139.app1022214;

final class Audio583468ShowInfoRunnable implements Runnable {
    @Override
    public void run() {
        // This does the same as the track info callback but has no track data. All info fields are
        // empty, and restoreVideoState runs before they are set.
        audio.removeDialog(3);
        audio.clearInfoVars();
        audio.restoreVideoState();
        audio.itemTitle = item.title;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoExtra = "";
        audio.itemUrl = item.url;
        audio.setInfoVars();
        audio.infoLoaded = true;
        audio.showDialog(2);
    }

    Audio583468ShowInfoRunnable(Audio583468 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio583468 audio;
    final AudioItem item;
}
