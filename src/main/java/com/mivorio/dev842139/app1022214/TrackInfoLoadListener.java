/*
 * Takes fetched track info, copies it into the activity's track-info fields, then removes dialog 3
 * and shows dialog 2; title and description always come from the item, not from the info.
 */
package com.mivorio.dev842139.app1022214;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio583473 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio583473 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens dialog 2, with artist, album and year set to empty strings, as
        // ShowTrackInfoRunnable does.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
