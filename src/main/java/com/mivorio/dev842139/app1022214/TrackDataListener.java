package com.mivorio.dev842139.app1022214;

/**
 * Passes track data to the activity through showTrackInfo. Errors only ever update lastBadHtml.
 */
final class TrackDataListener implements TrackDataSource.ResponseListener {
    final Audio583473 activity;
    final AudioItem item;

    TrackDataListener(Audio583473 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResponse(ServerResponse response) {
        this.activity.showTrackInfo(this.item, response);
    }

    /**
     * Any other code leaves the previously stored content in place.
     */
    @Override
    public final void onError(String html, int code) {
        // Only these error codes keep the returned content
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
