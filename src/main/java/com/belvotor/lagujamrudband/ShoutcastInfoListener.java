/*
 * Connects a ShoutcastInfoTask to the Audio482125 screen. Loaded statistics are shown with the
 * track item the listener was created for, and some failures record the stream's URI on the
 * activity.
 */
package com.belvotor.lagujamrudband;

final class ShoutcastInfoListener implements ShoutcastInfoCallbacks.Listener {
    final Audio482125 audio;
    final AudioItem item;

    /**
     * The item is fixed at creation, so the statistics are always shown against the track they
     * were requested for, one listener per request.
     */
    ShoutcastInfoListener(Audio482125 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        this.audio.showTrackInfo(this.item, trackResult);
    }

    /**
     * Only an error status or a page that is not statistics keeps the stream's URI in
     * lastBadTrackInfoHtml; a failed connection is dropped.
     */
    @Override
    public final void onTrackError(String uri, int state) {
        if (state == ShoutcastInfoTask.ERROR_HTTP_STATUS || state == ShoutcastInfoTask.ERROR_BAD_PAGE) {
            this.audio.lastBadTrackInfoHtml = uri;
        }
    }
}
