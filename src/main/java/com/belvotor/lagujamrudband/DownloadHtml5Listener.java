package com.belvotor.lagujamrudband;

final class DownloadHtml5Listener implements PlaylistCallbacks.Listener {
    final Audio482125 audio;
    final AudioItem item;

    DownloadHtml5Listener(Audio482125 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        this.audio.showTrackInfo(this.item, trackResult);
    }

    /**
     * Only states -3 and -1 keep the HTML in lastBadTrackInfoHtml; any other state is dropped.
     */
    @Override
    public final void onTrackError(String html, int state) {
        if (state == -3 || state == -1) {
            this.audio.lastBadTrackInfoHtml = html;
        }
    }
}
