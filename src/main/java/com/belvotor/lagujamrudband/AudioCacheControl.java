/*
 * Declares the listener that the cache map calls when an item's status changes.
 */
package com.belvotor.lagujamrudband;

/**
 * The side of the audio cache that its clients see.
 */
public interface AudioCacheControl {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
