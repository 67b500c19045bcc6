/*
 * Plain holder for a stream statistics page, filled field by field by ShoutcastInfoTask.parse.
 */
package com.belvotor.lagujamrudband;

/**
 * A stream server's listener statistics.
 */
public class TrackResult {
    /**
     * Shared by every caller, so changing its fields would change every empty result.
     */
    private static final TrackResult EMPTY = new TrackResult();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private; code outside the package reads it through getSongTitle.
     */
    String songTitle = "";

    /**
     * The one result that stands for "no statistics".
     */
    public static TrackResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
