/*
 * Maps a display rotation angle, judged against a reference display size, to an orientation whose
 * integer code is stored in orientation events.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.util.SizeCompat;

public enum Orientations {
    UIDeviceOrientationUnknown(0),
    UIDeviceOrientationPortrait(1),
    UIDeviceOrientationPortraitUpsideDown(2),
    UIDeviceOrientationLandscapeLeft(3),
    UIDeviceOrientationLandscapeRight(4);

    private final int mIntValue;

    Orientations(int value) {
        mIntValue = value;
    }

    /**
     * This code is what goes into the prev and current params of orientation events.
     */
    public int getIntValue() {
        return mIntValue;
    }

    public static Orientations fromAngle(SizeCompat referencePortraitDisplaySize, int angle) {
        // A reference wider than tall counts as landscape. Example: 1080 by 1920 with angle 90
        // gives Portrait, 1920 by 1080 with angle 180 gives LandscapeRight, and any angle other
        // than 0, 90, 180 or 270, such as 45, gives Unknown.
        boolean isLandscapeByDeviceSize = referencePortraitDisplaySize.getWidth() > referencePortraitDisplaySize.getHeight();
        return angle == 0 ? (isLandscapeByDeviceSize ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait) :
                angle == 90 ? (isLandscapeByDeviceSize ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait) :
                        angle == 180 ? (isLandscapeByDeviceSize ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown) :
                                angle == 270 ? (isLandscapeByDeviceSize ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown) :
                                        UIDeviceOrientationUnknown;
    }
}
