/*
 * A mutable record of one cached track whose public fields callers set directly. emptyItem returns
 * a new instance on every call, so callers can change it without affecting another item.
 */
package com.belvotor.lagujamrudband;

/**
 * One track in the audio cache: whether it is downloaded, its state, the name of its file in the
 * cache folder and a value (the playing position in milliseconds).
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public int value;

    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
