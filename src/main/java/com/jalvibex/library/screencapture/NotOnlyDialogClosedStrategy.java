package com.jalvibex.library.screencapture;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.privacy.SecureViewsManager;

/**
 * Strategy to skip frames for one second after closing of dialog
 * if there are secure views in the application
 */
class NotOnlyDialogClosedStrategy implements SkipFramesStrategy {

    private static final long SKIP_TIME_PERIOD_MS = 1000L;

    @Override
    public boolean shouldSkipFrames(SecureViewsManager secureViewsManager, ActivityLifecycleInfoProvider lifecycleInfoProvider, boolean firstFrameInGeneration, boolean orientationChanged) {
        // Example: close at t=3000, frame at t=3800 gives 800 < 1000, so skip if hasSecureViews()
        // holds. This uses hasSecureViews(), not a visibility check.
        return (System.currentTimeMillis() - JalvibexEnvironment.getInstance().State.getCloseNotOnlyDialogTimestamp()) < SKIP_TIME_PERIOD_MS
                && secureViewsManager.hasSecureViews();
    }

    @Override
    public boolean isBasedOnActivityLifecycle() {
        return false;
    }
}
