/*
 * Names of the system events the library records, with builders that turn a constant into a
 * GeneralEvent named after it. Lifecycle events carry the activity name, and orientation events
 * carry before and after orientation codes.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.util.HashMap;

public enum SystemEvents {
    ActivityCreated,
    ActivityStarted,
    ActivityResumed,
    ActivityPaused,
    ActivityStopped,
    ActivityDestroyed,
    ActivitySaveInstanceState,
    UIApplicationDidEnterBackgroundNotification,
    UIApplicationDidBecomeActiveNotification,
    UIApplicationStatusBarOrientationUserInfoKey,
    UIApplicationDidReceiveMemoryWarningNotification,
    UIApplicationSignificantTimeChangeNotification;

    /**
     * True for the seven constants the lifecycle handler emits, one for each lifecycle callback.
     */
    public static boolean isActivityLifecycleEvent(SystemEvents event) {
        return event == SystemEvents.ActivityCreated ||
                event == SystemEvents.ActivityStarted ||
                event == SystemEvents.ActivityResumed ||
                event == SystemEvents.ActivityPaused ||
                event == SystemEvents.ActivityStopped ||
                event == SystemEvents.ActivityDestroyed ||
                event == SystemEvents.ActivitySaveInstanceState;
    }

    /**
     * Only UIApplicationStatusBarOrientationUserInfoKey counts as an orientation event.
     */
    public static boolean isOrientationEvent(SystemEvents event) {
        return event == SystemEvents.UIApplicationStatusBarOrientationUserInfoKey;
    }

    public GeneralEvent createActivityLifecycleEvent(String activityName, long timestamp) {
        // The event name is the constant's own name, such as ActivityResumed, and params gets a
        // single "name" entry holding the given activity name.
        GeneralEvent event = new GeneralEvent(timestamp).withName(toString());
        event.params = new HashMap<>();
        event.params.put("name", activityName);
        return event;
    }

    public GeneralEvent createOrientationEvent(Orientations prevOrientation, Orientations currentOrientation, long timestamp) {
        GeneralEvent event = new GeneralEvent(timestamp).withName(toString());
        // Both params hold integer codes from getIntValue, so going from Portrait to LandscapeLeft
        // records prev 1 and current 3.
        event.params = new HashMap<>(2);
        event.params.put("prev", prevOrientation.getIntValue());
        event.params.put("current", currentOrientation.getIntValue());
        return event;
    }
}
