/*
 * Fills the track info dialog from the track's own title and description when its tags could not
 * be read, then shows the dialog.
 */
package com.belvotor.lagujamrudband;

final class AssetMetadataError implements Runnable {
    final Audio482125 audio;
    final AudioItem item;

    AssetMetadataError(Audio482125 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Fallback path: only the title and description are filled, and the other fields are blanked.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopRefreshAnimation();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        // Blanking these keeps values from a track shown earlier out of the dialog.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        this.audio.trackInfoShowing = true;
        this.audio.showDialog(2);
        // The label keeps this path apart from the metadata path in analytics.
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
