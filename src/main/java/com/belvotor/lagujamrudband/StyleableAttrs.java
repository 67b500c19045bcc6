package com.belvotor.lagujamrudband;

/**
 * The attribute sets that custom views read.
 */
public final class StyleableAttrs {
    private StyleableAttrs() {
    }

    public static final class Styleable {
        /** adjust (flags: 1 width, 2 height), heightRatio, ratioViewId, widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
