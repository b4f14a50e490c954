package com.jalvibex.library.data;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexEnvironment;

/**
 * The half of the screen a window takes in split-screen mode, judged from its rect against the
 * display: top or bottom in portrait, left or right in landscape. None for a window that fills
 * the display.
 */
public enum MultiWindowState {
    None, Top, Left, Bottom, Right;

    public static MultiWindowState get(Rect rootViewRect, int screenOrientation, DisplayMetrics dm) {
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rootViewRect.left > 0) {
                return Right;
            }
            return rootViewRect.right < dm.widthPixels - 1 ? Left : None;
        }

        if (rootViewRect.bottom < dm.heightPixels - 1) {
            return Top;
        }
        return rootViewRect.top > dm.heightPixels / 3 ? Bottom : None;
    }

    public static MultiWindowState get(Rect decorRect) {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        return get(decorRect, env.getDeviceInfoProvider().getScreenOrientation(env.getApplication()),
                env.getDeviceInfoProvider().getDisplayMetrics(env.getApplication()));
    }
}
