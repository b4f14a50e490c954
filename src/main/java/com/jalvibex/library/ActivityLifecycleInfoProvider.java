package com.jalvibex.library;

/**
 * Read by JalvibexEnvironment to decide whether the screen is in secure mode.
 */
public interface ActivityLifecycleInfoProvider {
    boolean areSendBundleActivitiesStarted();
    boolean hasResumedActivities();
    boolean isSecureActivityResumed();
    boolean isInMultiWindowMode();
    int getStartedActivitiesCount();
    int getLastActivityRotationAnimationType();
}
