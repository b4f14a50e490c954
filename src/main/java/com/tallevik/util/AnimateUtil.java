/*
 * Builds a rotation that spins a view in place at an even speed, ready to start.
 */
package com.tallevik.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimateUtil {
    /** A full turn about the view's centre every cycleMillis, repeated repeatCount times. */
    public static RotateAnimation makeRotateAnimation(int repeatCount, int cycleMillis) {
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(cycleMillis);
        // A repeat count of 2 plays three turns in all, since the first run is not counted.
        rotate.setRepeatCount(repeatCount);
        rotate.setInterpolator(new LinearInterpolator());
        return rotate;
    }
}
