package com.zenrira.song.yalila.remix;

/**
 * The styleable attribute arrays that custom views read, from res/values/attrs.xml.
 */
final class StyleableAttrs {

    private StyleableAttrs() {
    }

    static final class Styleable {

        /**
         * 0: adjust flags (1 height from width, 2 width from height), 1: heightRatio,
         * 2: parentId (the ancestor that caps the size), 3: widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
