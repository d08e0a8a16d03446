package com.melrevik.abdolhahahami;

// Styleable arrays read by the custom widgets, taken from the generated R class.
final class ResourceIds {

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
