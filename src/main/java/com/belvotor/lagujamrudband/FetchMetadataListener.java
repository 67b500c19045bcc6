/*
 * Receives a track's metadata and fills the track info fields of Audio482125 from it and from the
 * AudioItem, then shows dialog 2. The title and description always come from the item, and only
 * the artist, album and year come from the metadata.
 */
package com.belvotor.lagujamrudband;

final class FetchMetadataListener implements TrackInfoListener {
    final Audio482125 audio;
    final AudioItem item;

    FetchMetadataListener(Audio482125 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReady(MediaMetadata data) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.stopRefreshAnimation();
        // The title is taken from the item, not the tags, so it matches the name shown in the
        // list.
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata becomes empty strings, so the track info views never receive null.
        if (data != null) {
            this.audio.trackInfoArtist = data.artist;
            this.audio.trackInfoAlbum = data.album;
            this.audio.trackInfoYear = data.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared so a value left from an earlier stream is not shown for
        // this track.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        // The flag is set before the dialog is prepared and shown.
        this.audio.trackInfoShowing = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
