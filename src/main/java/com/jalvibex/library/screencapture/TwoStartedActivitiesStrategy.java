/*
 * Skips every frame while a secure view is visible and two or more activities are started, with no
 * time window; it reads the passed lifecycleInfoProvider.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.privacy.SecureViewsManager;

class TwoStartedActivitiesStrategy implements SkipFramesStrategy {

    @Override
    public boolean shouldSkipFrames(SecureViewsManager secureViewsManager, ActivityLifecycleInfoProvider lifecycleInfoProvider, boolean firstFrameInGeneration, boolean orientationChanged) {
        // Short-circuit: the activity count is read only when a secure view is visible.
        return secureViewsManager.hasVisibleSecureView()
                && lifecycleInfoProvider.getStartedActivitiesCount() >= 2;
    }

    @Override
    public boolean isBasedOnActivityLifecycle() {
        return true;
    }

}
