/*
 * Tracks which activities are started and resumed, turns lifecycle callbacks into recorded events
 * and traces, and detects when the app moves between foreground and background. Each callback
 * first updates per-class instance counts, then forwards to an optional wrapped callbacks object,
 * then, while active, logs a lifecycle event to the events manager. When the last started activity
 * stops, a delayed task records the background state unless a start comes first and cancels it. A
 * nested helper caches whether a secure activity is visible, and every change to the started set
 * or the secure list records a new capture trace.
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks, ActivityLifecycleInfoProvider, EventsCollector {
    private static final String sLogTag = ActivityLifecycleHandler.class.getSimpleName();
    private static final boolean sIsVerbose = false;
    /**
     * Grace period between the last activity stopping and the app being recorded as in the
     * background; a start within it cancels the switch.
     */
    private static final int APP_IN_BACKGROUND_TIMEOUT_MS = 1000;

    /**
     * Held by the delayed background task while it rechecks the started map and records the
     * background state.
     */
    private final Object mInBackgroundSyncObject = new Object();

    /**
     * Optional second listener; every lifecycle callback forwards to it when it is non-null.
     */
    private Application.ActivityLifecycleCallbacks mCallbacks;
    /**
     * Last scheduled background task; once every activity has stopped for the first time it stays
     * non-null, which is what lets onActivityStarted report a return to the foreground.
     */
    private ScheduledFuture mAppInBackgroundFuture;

    /**
     * Latest APP_STATE and CURRENT_VIEW traces, kept whether or not the handler is paused, and
     * copied out by getEventsState.
     */
    private final ConcurrentHashMap<String, TraceEvent> mLastEventsMap = new ConcurrentHashMap<>();
    /**
     * Keyed by fully qualified class name, valued by how many instances of that class are between
     * start and stop; a key is removed when its count would reach zero, so an empty map means
     * nothing is started. Example: two instances of one class started gives 2, and stopping both
     * removes the key.
     */
    private final ConcurrentHashMap<String, Integer> mStartedActivitiesToInstanceCountMap = new ConcurrentHashMap<>();
    /**
     * Same counting scheme, for instances between resume and pause.
     */
    private final ConcurrentHashMap<String, Integer> mResumedActivitiesToInstanceCountMap = new ConcurrentHashMap<>();

    private int mLastActivityRotationAnimationType;
    private final SecurityHelper mSecurityHelper = new SecurityHelper();
    private final EventsManager mEventsManager = JalvibexEnvironment.getInstance().getEventsManager();

    /**
     * Weak, so a resumed activity that later goes away can still be garbage collected; read and
     * written only under mResumedActivitySyncObject.
     */
    private WeakReference<Activity> mResumedActivity;
    private final Object mResumedActivitySyncObject = new Object();

    /**
     * When false, only the per-activity lifecycle events and the CURRENT_VIEW system trace are
     * skipped; counting, forwarding, capture traces and app state tracking carry on.
     */
    private boolean mIsActive = true;

    public void setCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public Application.ActivityLifecycleCallbacks getCallbacks() {
        return mCallbacks;
    }

    /**
     * Adding or removing a secure class name invalidates the cached secure check and records a new
     * capture trace at once.
     */
    public void addSecureActivity(String className) {
        mSecurityHelper.addSecureActivity(className);
        mEventsManager.addSystemTrace(SystemTraces.CAPTURE, getCaptureTraceEvent());
    }

    public void removeSecureActivity(String className) {
        mSecurityHelper.removeSecureActivity(className);
        mEventsManager.addSystemTrace(SystemTraces.CAPTURE, getCaptureTraceEvent());
    }

    public boolean isSecureActivity(String className) {
        return mSecurityHelper.isSecureActivity(className);
    }

    @Override
    public int getStartedActivitiesCount() {
        // Sums instance counts over all classes, so two instances of one class and one of another
        // give 3.
        int result = 0;
        Integer count;
        for (Map.Entry<String, Integer> entry : mStartedActivitiesToInstanceCountMap.entrySet()) {
            count = entry.getValue();
            if (count != null) {
                result += count;
            }
        }

        return result;
    }

    @Override
    public boolean hasResumedActivities() {
        // Empty exactly when every resumed instance has been paused, because zero counts are
        // removed rather than stored.
        return !mResumedActivitiesToInstanceCountMap.isEmpty();
    }

    @Override
    public boolean isSecureActivityResumed() {
        // True when the last resumed activity's window had the secure flag bit set, or when any
        // started activity's class is on the secure list.
        return mSecurityHelper.isSecureActivityShown();
    }

    @Override
    public int getLastActivityRotationAnimationType() {
        // Stays 0 until the first resume on API 18 or later.
        return mLastActivityRotationAnimationType;
    }

    @Override
    public boolean isInMultiWindowMode() {
        // isInMultiWindowMode exists from API 24, so earlier versions report false; it is also
        // false when nothing has resumed yet or the weak reference was cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Activity activity = getResumedActivity();
            return activity != null && activity.isInMultiWindowMode();
        } else {
            return false;
        }
    }

    @Override
    public boolean areSendBundleActivitiesStarted() {
        // Looks up either class by fully qualified name among the started activities.
        return mStartedActivitiesToInstanceCountMap.containsKey(SendBundleActivity.class.getName()) ||
                mStartedActivitiesToInstanceCountMap.containsKey(EditScreenshotActivity.class.getName());
    }

    public <T extends Activity> boolean isActivityStarted(Class<T> activityClass) {
        return mStartedActivitiesToInstanceCountMap.containsKey(activityClass.getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (mCallbacks != null) {
            mCallbacks.onActivityCreated(activity, savedInstanceState);
        }

        if (mIsActive) {
            // Lifecycle events carry getLocalClassName, while the counting maps use
            // getClass().getName().
            mEventsManager.addSystemEvent(SystemEvents.ActivityCreated.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counting comes before forwarding, so the wrapped callbacks already see this activity
        // included in the started count.
        addActivityToStarted(activity);

        if (mCallbacks != null) {
            mCallbacks.onActivityStarted(activity);
        }

        // Keep information about the app state and remember the timestamp of when the user opened the app
        TraceEvent lastAppState = new TraceEvent(System.currentTimeMillis());
        lastAppState.value = EventsManager.AppState.Foreground.toString();
        mLastEventsMap.put(SystemTraces.APP_STATE, lastAppState);

        // Runs only once a background task has ever been scheduled, so the very first start
        // records Foreground in mLastEventsMap but adds no became-active event or APP_STATE trace
        // here.
        if (mAppInBackgroundFuture != null) {
            // Coming to the foreground, trying to cancel "app in background" timeout task to avoid cases when app changes its state rapidly
            mAppInBackgroundFuture.cancel(false);
            try {
                // On a cancelled task get() throws at once and the exception is swallowed.
                mAppInBackgroundFuture.get();
            } catch (Exception e) {
                // we don't care
            }
            // cancel(false) does not interrupt a task that is already running, and get() does not
            // wait for it, so its lock is taken. After this the background task has either never
            // run, will find this activity started, or has completed, so the state read next is
            // settled.
            synchronized (mInBackgroundSyncObject) {
            }
            // we should add the "did become active" event if the last app state is Background or not defined
            Object lastKnownAppState = mEventsManager.getLastSystemTraceValue(SystemTraces.APP_STATE);
            // A start within the grace period leaves the recorded state as Foreground and adds
            // nothing; a start after Background was recorded, or with no state recorded, adds the
            // became-active event and stores its timestamp. Example: last stop at 0 ms and start
            // at 400 ms gives no event, while a start at 1500 ms gives one.
            if (lastKnownAppState == null ||
                    lastKnownAppState.toString().equals(EventsManager.AppState.Background.toString())) {

                LogWrapper.debug(sLogTag, "onGoToForeground");
                mEventsManager.addSystemTrace(SystemTraces.APP_STATE, lastAppState);
                GeneralEvent event = new GeneralEvent().withName(SystemEvents.UIApplicationDidBecomeActiveNotification.toString());
                mEventsManager.addSystemEvent(event, true);
                JalvibexEnvironment.getInstance().State.setLastAppGoToForegroundTimestamp(event.timestamp);
            }
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivityStarted.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (mResumedActivitySyncObject) {
            // Stored first, so getResumedActivity and isInMultiWindowMode already see this
            // activity from inside the forwarded callback.
            mResumedActivity = new WeakReference<>(activity);
        }

        // If no start was seen for this class, the start path runs first so counts, foreground
        // detection and capture traces stay in step with the resume.
        if (!mapContainsActivity(activity, mStartedActivitiesToInstanceCountMap)) {
            onActivityStarted(activity);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The rotationAnimation window attribute needs API 18.
            mLastActivityRotationAnimationType = activity.getWindow().getAttributes().rotationAnimation;
        }

        // The secure flag is read before the activity is counted as resumed, and a capture trace
        // is recorded right away.
        updateSecurityActivityResumed(activity);
        addActivityToMap(activity, mResumedActivitiesToInstanceCountMap);

        if (mCallbacks != null) {
            mCallbacks.onActivityResumed(activity);
        }

        // Remembered even while the handler is paused, so getEventsState still reports the latest
        // screen.
        TraceEvent lastCurrentView = new TraceEvent(System.currentTimeMillis());
        lastCurrentView.value = activity.getLocalClassName();
        mLastEventsMap.put(SystemTraces.CURRENT_VIEW, lastCurrentView);

        if (mIsActive) {
            mEventsManager.addSystemTrace(SystemTraces.CURRENT_VIEW, lastCurrentView);
            mEventsManager.addSystemEvent(SystemEvents.ActivityResumed.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the resumed count drops here; the started count waits for onActivityStopped.
        removeActivityFromMap(activity, mResumedActivitiesToInstanceCountMap);

        if (mCallbacks != null) {
            mCallbacks.onActivityPaused(activity);
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivityPaused.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        removeActivityFromStarted(activity);

        if (mCallbacks != null) {
            mCallbacks.onActivityStopped(activity);
        }

        // Empty only after every instance of every class has stopped; a stop followed by a start
        // inside the delay is undone by the cancel in onActivityStarted.
        if (mStartedActivitiesToInstanceCountMap.isEmpty()) {
            // if there are no started activities, we should track going to background. However we don't want to wait forever,
            // so we set some timeout to wait till some activity will be started again.
            mAppInBackgroundFuture = JalvibexEnvironment.getInstance().getTimerWorker().schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (mInBackgroundSyncObject) {
                        // check that no activities were started since all of them went to the stopped state
                        LogWrapper.debug(sLogTag, "onGoToBackground");
                        // Rechecked when the task runs, because an activity may have started
                        // during the delay without the cancel reaching this task in time.
                        if (mStartedActivitiesToInstanceCountMap.isEmpty()) {

                            long nowMillis = System.currentTimeMillis();
                            // Backdated by 1000 ms, the same span as the delay, so the trace and
                            // event sit near the moment the last activity stopped. Example: last
                            // stop at 10000 ms, task runs at about 11000 ms, records about 10000
                            // ms.
                            long backgroundTimestamp = nowMillis - APP_IN_BACKGROUND_TIMEOUT_MS;

                            // Keep information about the app state and remember the timestamp of when the app went to background
                            TraceEvent lastAppState = new TraceEvent(backgroundTimestamp);
                            lastAppState.value = EventsManager.AppState.Background.toString();
                            mLastEventsMap.put(SystemTraces.APP_STATE, lastAppState);

                            mEventsManager.addSystemTrace(SystemTraces.APP_STATE, lastAppState);
                            mEventsManager.addSystemEvent(new GeneralEvent(backgroundTimestamp).withName(SystemEvents.UIApplicationDidEnterBackgroundNotification.toString()), false);
                        }
                    }
                }
            }, APP_IN_BACKGROUND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivityStopped.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (mCallbacks != null) {
            mCallbacks.onActivitySaveInstanceState(activity, outState);
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivitySaveInstanceState.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mCallbacks != null) {
            mCallbacks.onActivityDestroyed(activity);
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivityDestroyed.createActivityLifecycleEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
        }
    }

    @Override
    public void pause() {
        mIsActive = false;
    }

    @Override
    public void resume() {
        mIsActive = true;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        // Returns a copy, so changes to the result do not reach the live map, and adds a fresh
        // CAPTURE trace on every call; keys are APP_STATE and CURRENT_VIEW once recorded, plus
        // CAPTURE.
        HashMap<String, TraceEvent> result = new HashMap<String, TraceEvent>(mLastEventsMap.size());
        for(Map.Entry<String, TraceEvent> entry : mLastEventsMap.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }

        result.put(SystemTraces.CAPTURE, getCaptureTraceEvent());

        return result;
    }

    private void addActivityToStarted(Activity activity) {
        addActivityToMap(activity, mStartedActivitiesToInstanceCountMap);
        // The started set changed, so the cached secure check is invalidated before the new
        // capture trace is recorded.
        mSecurityHelper.invalidate();
        mEventsManager.addSystemTrace(SystemTraces.CAPTURE, getCaptureTraceEvent());
    }

    private boolean mapContainsActivity(Activity activity, Map<String, Integer> map) {
        return map.containsKey(activity.getClass().getName());
    }

    private void addActivityToMap(Activity activity, Map<String, Integer> map) {
        String className = activity.getClass().getName();
        // A first instance stores 1; each further instance of the same class adds one.
        if (!map.containsKey(className)) {
            map.put(className, 1);
        } else {
            map.put(className, map.get(className) + 1);
        }
    }

    private void removeActivityFromStarted(Activity activity) {
        removeActivityFromMap(activity, mStartedActivitiesToInstanceCountMap);
        mSecurityHelper.invalidate();
        // Stamped one millisecond in the past rather than at the current time.
        mEventsManager.addSystemTrace(SystemTraces.CAPTURE, getCaptureTraceEvent(System.currentTimeMillis() - 1));
    }

    private void removeActivityFromMap(Activity activity, Map<String, Integer> map) {
        String className = activity.getClass().getName();
        // A class that was never counted is ignored, so counts never drop below one and never turn
        // negative.
        if (map.containsKey(className)) {
            Integer instanceCount = map.get(className);
            if (instanceCount == 1) {
                map.remove(className);
            } else {
                map.put(className, instanceCount - 1);
            }
        }
    }

    private void updateSecurityActivityResumed(Activity activity) {
        int windowFlags = activity.getWindow().getAttributes().flags;
        // The window's flag bits are tested against FLAG_SECURE; any overlap marks the resumed
        // activity as secure by flag, and that value stays until the next resume overwrites it.
        mSecurityHelper.setSecureByFlagActivityResumed((windowFlags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        mEventsManager.addSystemTrace(SystemTraces.CAPTURE, getCaptureTraceEvent());
    }

    private TraceEvent getCaptureTraceEvent() {
        return getCaptureTraceEvent(System.currentTimeMillis());
    }

    private TraceEvent getCaptureTraceEvent(long timestamp) {
        // The value depends only on the environment's secure mode: Paused when it is on, Active
        // otherwise.
        String value = JalvibexEnvironment.getInstance().isSecureMode() ? EventsManager.Capture.Paused.toString() : EventsManager.Capture.Active.toString();
        return new TraceEvent(timestamp).withValue(value);
    }

    private Activity getResumedActivity() {
        Activity resumedActivity;
        synchronized (mResumedActivitySyncObject) {
            // Null when no activity has resumed yet or the referenced one has been collected.
            resumedActivity = mResumedActivity == null ? null : mResumedActivity.get();
        }
        return resumedActivity;
    }

    /**
     * Caches whether any started class is on the secure list; all entry points are synchronized on
     * the helper, so the list and the cache flags share one lock.
     */
    private class SecurityHelper {
        private final List<String> mSecureActivityClassNameList = new ArrayList<>();
        /**
         * False forces isSecureActivityStarted to recompute; invalidate sets it false on every
         * start, stop, add or remove.
         */
        private boolean mIsResultValid;
        private boolean mIsSecureActivityStarted;
        private boolean mIsSecureByFlagActivityResumed;

        synchronized void invalidate() {
            mIsResultValid = false;
        }

        synchronized void setSecureByFlagActivityResumed(boolean flag) {
            mIsSecureByFlagActivityResumed = flag;
        }

        synchronized boolean isSecureActivityShown() {
            return mIsSecureByFlagActivityResumed || isSecureActivityStarted();
        }

        synchronized void addSecureActivity(String name) {
            mSecureActivityClassNameList.add(name);
            invalidate();
        }

        synchronized void removeSecureActivity(String name) {
            // Removes one occurrence only, and add does not skip duplicates, so a name added twice
            // needs two removals.
            mSecureActivityClassNameList.remove(name);
            invalidate();
        }

        synchronized boolean isSecureActivity(String name) {
            return mSecureActivityClassNameList.contains(name);
        }

        /**
         * Called only from the synchronized isSecureActivityShown, so it runs under the helper's
         * lock. Example: secure list holding a.Secure and started keys a.Main and a.Secure are not
         * disjoint, so it returns true and caches that until the next invalidate.
         */
        private boolean isSecureActivityStarted() {
            if (!mIsResultValid) {
                mIsSecureActivityStarted = !Collections.disjoint(mSecureActivityClassNameList,
                        new ArrayList<>(((AbstractMap<String, Integer>) mStartedActivitiesToInstanceCountMap).keySet()));
                mIsResultValid = true;
            }

            return mIsSecureActivityStarted;
        }
    }
}
