/*
 * Looks up a screen's title by its index in activity_000_classes; an index out of range or a
 * missing string gives the app name.
 */
package com.belvotor.lagujamrudband;

import android.content.Context;

/**
 * The title of the activity at an index of activity_000_classes: the string named after the class
 * with "_activity_title", or the app name.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    public static String get(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            // For an entry "MainActivity" the string looked up is "MainActivity_activity_title";
            // getIdentifier returns 0 when no such string exists.
            int id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
