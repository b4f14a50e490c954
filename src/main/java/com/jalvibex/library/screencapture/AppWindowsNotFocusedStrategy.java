package com.jalvibex.library.screencapture;

import android.content.res.Configuration;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.privacy.SecureViewsManager;
import com.jalvibex.library.util.gui.ViewUtils;

/**
 * Skip frames depending on application windows focus changes.
 */
class AppWindowsNotFocusedStrategy implements SkipFramesStrategy {

    private static final int MAX_APP_WINDOW_FOCUSED_PERIOD_MS = 150;

    @Override
    public boolean shouldSkipFrames(SecureViewsManager secureViewsManager, ActivityLifecycleInfoProvider lifecycleInfoProvider, boolean firstFrameInGeneration, boolean orientationChanged) {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        // Only portrait orientation counts; in any other orientation this strategy never skips.
        final int orientation = env.getDeviceInfoProvider().getScreenOrientation(
                env.getApplication()
        );

        final boolean appHasNoWindowFocus  = !ViewUtils.hasAppWindowFocus(env.getApplication());
        // The focus state is stored on every call, before the orientation test, so shared state is
        // updated whatever this returns.
        JalvibexEnvironment.getInstance().State
                .setAppWindowHasFocus(!appHasNoWindowFocus);

        final long currentTimestamp = System.currentTimeMillis();
        final long lastFocusedTimestamp = JalvibexEnvironment.getInstance().State
                .getLastAppWindowFocusedTimestamp();

        // In portrait orientation skip all frames taken while the app has no window focus, plus frames
        // (except the first one in a generation) taken within MAX_APP_WINDOW_FOCUSED_PERIOD_MS after focus is returned.
        return orientation == Configuration.ORIENTATION_PORTRAIT
                && ( appHasNoWindowFocus
                || (!firstFrameInGeneration && currentTimestamp - lastFocusedTimestamp < MAX_APP_WINDOW_FOCUSED_PERIOD_MS) );
    }

    @Override
    public boolean isBasedOnActivityLifecycle() {
        return false;
    }
}
