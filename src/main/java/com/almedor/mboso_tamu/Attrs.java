package com.almedor.mboso_tamu;

/** Styleable attribute arrays read by the app's custom views. */
class Attrs {
    static class Styleable {
        /** aspectDriver (0), heightRatio (1), parentViewId (2), widthRatio (3). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
