package com.ixsalin.sholawat.swan.puanissa;

/**
 * The attribute array that AspectRatioImageView reads (res/values/attrs.xml).
 */
final class ViewAttributes {

    static final class Styleable {
        /** Indexes: 0 fixed (flags, 1 width, 2 height), 1 heightRatio, 2 parentId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
