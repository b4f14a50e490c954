/*
 * Per-frame check each skip rule implements: shouldSkipFrames returns true to skip the current
 * frame.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.privacy.SecureViewsManager;

interface SkipFramesStrategy {

    boolean shouldSkipFrames(SecureViewsManager secureViewsManager, ActivityLifecycleInfoProvider lifecycleInfoProvider,
                             boolean firstFrameInGeneration, boolean orientationChanged);

    boolean isBasedOnActivityLifecycle();

}
