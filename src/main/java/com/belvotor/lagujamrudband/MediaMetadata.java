/*
 * A plain holder filled by MetadataTask.read; any field may be null.
 */
package com.belvotor.lagujamrudband;

/**
 * What a track's tags say of it.
 */
public class MediaMetadata {
    public String artist;
    public String album;
    public String year;
}
