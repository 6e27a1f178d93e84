package com.ixsalin.sholawat.swan.puanissa;

/**
 * The attribute arrays that SlidingPanel and TintableImageView read (res/values/attrs.xml).
 */
final class Attrs {

    static final class styleable {
        /** Index 0: the panel's animation duration in ms. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** Index 0: the tint, a colour or a colour state list. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
