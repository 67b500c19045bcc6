/*
 * Gives AsyncTask subclasses two helpers for MediaMetadataRetriever. One reads the artist, album
 * and year tags, and the other releases the retriever while ignoring failures.
 */
package com.belvotor.lagujamrudband;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of track info that the track info dialog can cancel.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The artist, album and year tags of the retriever's source.
     */
    static MediaMetadata read(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag, so each field can be null even when the
        // MediaMetadata itself is not.
        MediaMetadata data = new MediaMetadata();
        data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        data.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        data.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return data;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // On newer platform levels release declares IOException, and both that and runtime
            // errors are swallowed so the cleanup cannot fail.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free.
        }
    }
}
