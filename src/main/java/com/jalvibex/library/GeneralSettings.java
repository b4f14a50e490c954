/*
 * Holds library-wide settings whose values are copied into final fields when the nested Builder's
 * build() runs. Each build() call makes a new GeneralSettings from the builder's current field
 * values, so changing the builder afterwards does not affect settings already built. Any builder
 * field that is never set keeps its Java default: 0 for the counts, false for the flags and null
 * for the minimum log level.
 */
package com.jalvibex.library;

import com.jalvibex.library.events.JalvibexLogLevel;

public class GeneralSettings {
    private final int mBundleSendMaxErrors;
    private final int mMaxAppInBackgroundSec;
    private final boolean mShakeToTrigger;
    private final boolean mNotificationBarTrigger;
    private final boolean mCrashReport;
    private final boolean mUseSdCard;
    private final JalvibexLogLevel mMinLogcatLogLevel;

    public GeneralSettings(int bundleSendMaxErrors, int maxAppInBackgroundSec, boolean shakeToTrigger,
                           boolean notificationBarTrigger, boolean crashReport, boolean useSdCard,
                           JalvibexLogLevel minLogcatLogLevel) {
        // The constructor stores each argument as given and runs no range check, so a negative
        // error count or background duration is kept unchanged.
        mBundleSendMaxErrors = bundleSendMaxErrors;
        mMaxAppInBackgroundSec = maxAppInBackgroundSec;
        mShakeToTrigger = shakeToTrigger;
        mNotificationBarTrigger = notificationBarTrigger;
        mCrashReport = crashReport;
        mUseSdCard = useSdCard;
        mMinLogcatLogLevel = minLogcatLogLevel;
    }

    public int getBundleSendMaxErrors() {
        return mBundleSendMaxErrors;
    }

    public int getMaxAppInBackgroundSec() {
        return mMaxAppInBackgroundSec;
    }

    public boolean isShakeToTrigger() {
        return mShakeToTrigger;
    }

    public boolean isNotificationBarTrigger() {
        return mNotificationBarTrigger;
    }

    public boolean isCrashReport() {
        return mCrashReport;
    }

    public boolean isUseSdCard() {
        return mUseSdCard;
    }

    public JalvibexLogLevel getMinLogcatLogLevel() {
        return mMinLogcatLogLevel;
    }

    /**
     * Every field except the log level is public, so callers may assign it directly or through the
     * chained with-methods; build() reads whatever the fields hold when it is called.
     */
    public static class Builder {
        public int mBundleSendMaxErrors;
        public int mMaxAppInBackgroundSec;
        public boolean ShakeToTrigger;
        public boolean NotificationBarTrigger;
        public boolean CrashReport;
        public boolean UseSdCard;
        /**
         * Unlike the other builder fields, this one is private and can only be set through
         * withMinLogcatLogLevel; if that is never called, build() passes null.
         */
        private JalvibexLogLevel mMinLogcatLogLevel;

        public Builder withBundleSendMaxErrors(int bundleSendMaxErrors) {
            mBundleSendMaxErrors = bundleSendMaxErrors;
            return this;
        }

        public Builder withMaxAppInBackgroundSec(int maxAppInBackgroundSec) {
            mMaxAppInBackgroundSec = maxAppInBackgroundSec;
            return this;
        }

        public Builder withShakeToTrigger(boolean shakeToTrigger) {
            ShakeToTrigger = shakeToTrigger;
            return this;
        }

        public Builder withNotificationBarTrigger(boolean notificationBarTrigger) {
            NotificationBarTrigger = notificationBarTrigger;
            return this;
        }

        public Builder withCrashReport(boolean crashReport) {
            CrashReport = crashReport;
            return this;
        }

        public Builder withUseSdCard(boolean useSdCard) {
            UseSdCard = useSdCard;
            return this;
        }

        public Builder withMinLogcatLogLevel(JalvibexLogLevel level) {
            mMinLogcatLogLevel = level;
            return this;
        }

        /**
         * The arguments are passed by position and match the constructor's parameter order, so
         * reordering either side silently swaps values of the same type. The builder keeps its
         * state afterwards and can be reused.
         */
        public GeneralSettings build() {
            return new GeneralSettings(mBundleSendMaxErrors, mMaxAppInBackgroundSec, ShakeToTrigger,
                    NotificationBarTrigger, CrashReport, UseSdCard, mMinLogcatLogLevel);
        }
    }
}
