/*
 * Opens the URL with MediaMetadataRetriever in the background and reads its tags with the
 * inherited read. Afterwards it passes the tags to the listener or, when there are none, runs
 * StreamMetadataError on the listener's activity.
 */
package com.belvotor.lagujamrudband;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL; when they cannot be read, a toast says so.
 */
public class StreamMetadataTask extends MetadataTask<String, MediaMetadata> {
    private final FetchMetadataListener listener;

    public StreamMetadataTask(FetchMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is sent, and a failure to open or read throws a RuntimeException
            // that becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, whether the read succeeded or not.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata data) {
        if (data != null) {
            listener.onMetadataReady(data);
        } else {
            new StreamMetadataError(listener.audio).run();
        }
    }
}
