/*
 * Fills the activity's track-info fields from the item's title and description alone, with artist,
 * album, year and the shoutcast field blanked, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev842139.app1022214;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio583473 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio583473 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scroll offset resets to 0 and showingTrackInfo is set before showDialog(2), so every
        // field is in place when dialog 2 opens.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
