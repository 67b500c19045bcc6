/*
 * Reads a track's tags from an asset on a worker thread and hands them to the listener on the main
 * thread, or runs the fallback dialog path when reading fails.
 */
package com.belvotor.lagujamrudband;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags; when they cannot be read, the dialog shows the track's own info.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, MediaMetadata> {
    private final FetchMetadataListener listener;

    public AssetMetadataTask(FetchMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // try-with-resources closes the descriptor whether reading succeeds or fails; only the
        // first descriptor is used.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (IOException | RuntimeException e) {
            // setDataSource reports bad sources with runtime exceptions, so these also become
            // null, the failure signal for onPostExecute.
            return null;
        } finally {
            // Runs whether read returned or threw.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata data) {
        if (data != null) {
            listener.onMetadataReady(data);
        } else {
            new AssetMetadataError(listener.audio, listener.item).run();
        }
    }
}
