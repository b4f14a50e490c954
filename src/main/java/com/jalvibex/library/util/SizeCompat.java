/*
 * Holds a width and height fixed in the constructor; values are taken as given, with no check for
 * negatives.
 */
package com.jalvibex.library.util;

/**
 * A width and a height, as android.util.Size.
 */
public class SizeCompat {
    private final int mWidth;
    private final int mHeight;

    public SizeCompat(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
