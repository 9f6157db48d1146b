package com.mivorio.dev842139.app1022214;

final class Audio583466ResponseListener implements TrackDataSource.ResponseListener {
    @Override
    public void onError(String errorString, int errorCode) {
        // Only error codes -3 and -1 are stored in lastError. Other codes are ignored and leave
        // the previous value in place.
        if (errorCode == -3
                || errorCode == -1) {
            audio.lastError = errorString;
        }
    }

    @Override
    public void onResponse(ServerResponse response) {
        audio.handleResponse(item, response);
    }

    Audio583466ResponseListener(Audio583466 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio583466 audio;
    final AudioItem item;
}
