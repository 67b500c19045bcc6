/*
 * Offers the ad calls that screens make; loading only logs the screen's class name and adds
 * nothing to the layout.
 */
package com.belvotor.lagujamrudband;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network can be had here, so no ad is shown and the ad layout
 * stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        Log.i("AdManager", "no ad for " + activity.getLocalClassName());
    }

    /**
     * Holds no ad state, so there is nothing to clear.
     */
    public static void reset() {
    }
}
