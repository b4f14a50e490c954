package com.jalvibex.library.screencapture;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.privacy.SecureViewsManager;

/**
 * Strategy to skip frames for one second on returning from background
 * if there is a visible secure view in the application
 */
class AppReturnFromBackgroundStrategy implements SkipFramesStrategy {

    private static final long SKIP_TIME_PERIOD_MS = 1000L;

    @Override
    public boolean shouldSkipFrames(SecureViewsManager secureViewsManager, ActivityLifecycleInfoProvider lifecycleInfoProvider, boolean firstFrameInGeneration, boolean orientationChanged) {
        // Example: foreground at t=5000, frame at t=5600 gives 600 < 1000, so skip if a secure
        // view is visible; at t=6000 it is no longer skipped.
        return (System.currentTimeMillis() - JalvibexEnvironment.getInstance().State.getLastAppGoToForegroundTimestamp()) < SKIP_TIME_PERIOD_MS
                && secureViewsManager.hasVisibleSecureView();
    }

    @Override
    public boolean isBasedOnActivityLifecycle() {
        return false;
    }

}
