/*
 * Reads colours and resources from themes, and derives text colours and dimmed colours from a
 * colour's channels.
 */
package com.belvotor.lagujamrudband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The boolean result is ignored, so an attribute the theme lacks returns the data of a
        // fresh TypedValue, which is 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource an attribute of the current theme points at, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary colour that the given theme sets.
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        // Black is returned when the theme sets no colorPrimary; recycle frees the array, so it
        // must not be read afterwards.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /**
     * Near-white on a dark colour, near-black on a light one.
     */
    public static int getContrastColor(int color) {
        // Weighted sum of the channels on a 0 to 255 scale: pure blue gives about 29 and gets
        // white text, while pure yellow gives about 226 and gets black text.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        // Both results carry alpha 0xdf, so the text is slightly translucent.
        return luminance < 150 ? 0xdfffffff : 0xdf000000;
    }

    /**
     * The active colour half faded into the background.
     */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        // Alpha comes from the active colour alone, and each channel is the integer mean, so red
        // 255 over a background of 0 gives 127.
        return Color.argb(Color.alpha(activeColor),
                (Color.red(backgroundColor) + Color.red(activeColor)) / 2,
                (Color.green(backgroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }
}
