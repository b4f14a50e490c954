/*
 * Skips frames for a while after the last dialog close when hasSecureViews(true) holds. The wait
 * is 1000 ms, or 1500 ms if the keyboard was shown within the last 2500 ms. Example: dialog closed
 * 1200 ms ago and keyboard shown 2000 ms ago give a 1500 ms wait, so the frame is skipped.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.privacy.SecureViewsManager;

class DialogClosedStrategy implements SkipFramesStrategy {

    private static final long DIALOG_WITH_KEYBOARD_CLOSED_PERIOD_MS = 1500;
    private static final long DIALOG_WITHOUT_KEYBOARD_CLOSED_PERIOD_MS = 1000;
    private static final long KEYBOARD_SHOWN_PERIOD_MS = 2500;

    @Override
    public boolean shouldSkipFrames(SecureViewsManager secureViewsManager, ActivityLifecycleInfoProvider lifecycleInfoProvider, boolean firstFrameInGeneration, boolean orientationChanged) {
        final long currentTimeMillis = System.currentTimeMillis();
        long periodMs = DIALOG_WITHOUT_KEYBOARD_CLOSED_PERIOD_MS;
        if (secureViewsManager.isKeyboardWasShownInPeriod(currentTimeMillis - KEYBOARD_SHOWN_PERIOD_MS)) {
            periodMs = DIALOG_WITH_KEYBOARD_CLOSED_PERIOD_MS;
        }
        return (currentTimeMillis - JalvibexEnvironment.getInstance().State.getLastCloseDialogTimestamp()) < periodMs
                && secureViewsManager.hasSecureViews(true);
    }

    @Override
    public boolean isBasedOnActivityLifecycle() {
        return false;
    }
}
