/*
 * Skips a frame when a secure view was visible within the last 300 ms and the screen rotated
 * recently. The time of the last rotation and whether the app was in multi-window mode then are
 * kept on the instance, so the same instance must be asked on every frame. Example: rotation at
 * time t, frame at t+1000 skips only if multi-window mode was on at t, since 1000 exceeds 700 but
 * not 1500.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.privacy.SecureViewsManager;

class DeviceRotationStrategy implements SkipFramesStrategy {

    private static final long ORIENTATION_SKIP_FRAMES_PERIOD_MS = 700;
    private static final long ORIENTATION_SKIP_FRAMES_IN_MULTI_WINDOW_MODE_PERIOD_MS = 1500;
    /**
     * Starts at 0, so before any rotation the difference equals the epoch time and both windows
     * test false.
     */
    private long mOrientationChangedTimestamp;
    private boolean mStartedToSkipInMultiWindowMode;

    @Override
    public boolean shouldSkipFrames(SecureViewsManager secureViewsManager, ActivityLifecycleInfoProvider lifecycleInfoProvider, boolean firstFrameInGeneration, boolean orientationChanged) {
        final long currentTimeMillis = System.currentTimeMillis();
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        // Multi-window mode is sampled only at the rotation, not on later frames.
        if (orientationChanged) {
            mOrientationChangedTimestamp = currentTimeMillis;
            mStartedToSkipInMultiWindowMode = env.getActivityLifecycleInfoProvider().isInMultiWindowMode();
        }

        // Check whether a secure view was visible starting from a moment shifted 300 ms back.
        final boolean guaranteeHadSecureViewOnPreviousFrame = secureViewsManager.hadVisibleSecureViewInTimePeriod(currentTimeMillis - 300L);

        final boolean inOrientationChangePeriod = currentTimeMillis - mOrientationChangedTimestamp < ORIENTATION_SKIP_FRAMES_PERIOD_MS;
        final boolean inOrientationChangePeriodForMultiWindow = currentTimeMillis - mOrientationChangedTimestamp < ORIENTATION_SKIP_FRAMES_IN_MULTI_WINDOW_MODE_PERIOD_MS;

        return guaranteeHadSecureViewOnPreviousFrame && ((inOrientationChangePeriod) || (mStartedToSkipInMultiWindowMode && inOrientationChangePeriodForMultiWindow));
    }

    @Override
    public boolean isBasedOnActivityLifecycle() {
        return false;
    }

}
