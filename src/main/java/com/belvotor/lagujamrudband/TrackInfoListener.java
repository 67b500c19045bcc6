/*
 * Receives a track's tags once they have been read.
 */
package com.belvotor.lagujamrudband;

public interface TrackInfoListener {
    void onMetadataReady(MediaMetadata data);
}
