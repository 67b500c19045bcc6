/*
 * Holds only the Listener interface through which ShoutcastInfoTask reports statistics or a
 * failure; the class itself is never instantiated.
 */
package com.belvotor.lagujamrudband;

public final class ShoutcastInfoCallbacks {
    private ShoutcastInfoCallbacks() {
    }

    /**
     * Results of fetching a stream's listener statistics. The error states are
     * ShoutcastInfoTask.ERROR_*.
     */
    public interface Listener {
        void onTrackLoaded(TrackResult trackResult);

        void onTrackError(String uri, int state);
    }
}
