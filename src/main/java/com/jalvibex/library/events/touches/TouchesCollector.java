/*
 * Records the app's own touches as begin, move and end events by showing a transparent,
 * non-focusable application-type dialog over each resumed activity and reading the motion events
 * that reach it. onActivityResumed finds or creates the overlay for that activity and makes it
 * current, onActivityPaused hides it and onActivityStopped dismisses it. A timer posts
 * updateDialog to the UI thread every 100 ms. updateDialog reads the process's window list by
 * reflection, tracks open application dialogs and window focus, and re-creates the overlay when a
 * new application window appears, so the overlay sits above it. Pointer state lives in
 * mCurrentTouches from down to up, and touch ids come from a static counter kept in preferences.
 */
package com.jalvibex.library.events.touches;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.events.ActivityLifecycleAdapter;
import com.jalvibex.library.events.EventsCollector;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TouchesCollector
        extends ActivityLifecycleAdapter
        implements EventsCollector, ListenTouchesInfoProvider {

    private static final String sLogTag = TouchesCollector.class.getSimpleName();

    /**
     * Shared by all instances. It is loaded from preferences only while it is still zero, and
     * nextTouchId writes every new value back.
     */
    private static int sTouchCounter = 0;

    /**
     * Activities that never get an overlay. isExcluded compares them as prefixes of the map key,
     * which begins with the activity's class name.
     */
    private static final List<String> sExcludedActivities = new ArrayList<>(
            Arrays.asList(
                RequestPermissionsActivity.class.getName(),
                SendBundleActivity.class.getName(),
                EditScreenshotActivity.class.getName()));

    /**
     * Max number of cached dialogs. When it is exceeded, the least recently used entries are evicted,
     * so that we don't hoard the memory with the dialogs that were associated with dead Activities.
     */
    private static final int MAX_DIALOG_COUNT = 10;

    /**
     * Open touches keyed by MotionEvent pointer id. Each value is the begin event, whose id and
     * last reported coordinates later move and end events reuse.
     */
    private final SparseArray<TouchEvent> mCurrentTouches = new SparseArray<>();
    /**
     * Keys come from getMapKey, so each activity instance has its own entry. Values are weak, so a
     * dismissed dialog can be collected and leave a stale entry behind.
     */
    private final LruCache<String, WeakReference<ListenTouchesDialog>> mActivityNameToDialogMap =
            new LruCache<>(MAX_DIALOG_COUNT);
    private final EventsManager mEventsManager;

    /**
     * Weakly held decor views of the overlays created here. Window scans skip them, so overlays
     * are neither counted as dialogs nor treated as newly added windows.
     */
    private final Set<View> mOverlayDialogsDecorViews = CollectionUtils.newWeakHashSet();

    private WeakReference<Activity> mActivity;
    private WeakReference<ListenTouchesDialog> mCurrentDialog;
    /**
     * Starts false. Until resume is called, the overlay still receives touches but
     * registerTouchEvent is not called.
     */
    private boolean mIsActive;
    /**
     * Null until the first successful scan, so the first tick never counts as a window being
     * added.
     */
    private Integer mPreviousWindowCount;
    /**
     * Application-type windows other than overlays seen at the previous tick, compared in
     * updateLastDialogsCount to detect a dialog closing.
     */
    private int mLastDialogsCount;

    public TouchesCollector() {
        mEventsManager = JalvibexEnvironment.getInstance().getEventsManager();

        if (sTouchCounter == 0) {
            sTouchCounter = JalvibexEnvironment.getInstance().getPreferences().getTouchCounter();
        }

        // The tick is posted to the UI thread because updateDialog reads and changes views and
        // windows.
        JalvibexEnvironment.getInstance().getTimerWorker().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDialog();
                    }
                });
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the overlay's decor view for this activity instance, or null when there is no entry
     * or the dialog has been collected. Unlike getExistingDialog, it does not check the owner
     * activity.
     */
    @Override
    public View getListenTouchesDialogView(Activity activity) {
        WeakReference<ListenTouchesDialog> weakDialog = mActivityNameToDialogMap.get(getMapKey(activity));
        if (weakDialog == null) {
            return null;
        }

        ListenTouchesDialog dialog = weakDialog.get();
        return dialog == null ? null : dialog.getWindow().getDecorView();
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
        // not supported
        return null;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Kept weakly so the timer tick and updateDialog can rebuild the overlay for the latest
        // resumed activity without holding it alive.
        mActivity = new WeakReference<>(activity);
        String key = getMapKey(activity);

        if (!isExcluded(key)) {
            ListenTouchesDialog uiOverlay = getExistingDialog(activity);
            boolean isDialogNew = uiOverlay == null;
            if (isDialogNew) {
                uiOverlay = createAndInitializeDialog(activity);
            }

            // Shows the overlay, including one hidden by onActivityPaused, and registers its decor
            // view so window scans ignore it.
            setCurrentDialog(uiOverlay);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Hides whichever overlay is current, even when the paused activity is a different one.
        if (getCurrentDialog() != null) {
            getCurrentDialog().hide();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // getExistingDialog returns null when the overlay is missing or owned by another activity,
        // and then removeDialog does nothing.
        removeDialog(getExistingDialog(activity), activity);
    }

    /**
     * Adds a full-size transparent view to the decor view only once, found again through its id.
     * Removing the listener before adding it keeps repeated calls from registering it twice.
     */
    public void setTouchListener(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View invisibleView = decorView.findViewById(R.id.jalvibex_invisible_view);
        if (invisibleView == null) {
            invisibleView = new View(activity);
            invisibleView.setId(R.id.jalvibex_invisible_view);
            invisibleView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            invisibleView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            decorView.addView(invisibleView);
        }
        invisibleView.removeOnLayoutChangeListener(mLayoutChangeListener);
        invisibleView.addOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * Passes the layout's right and bottom edges to the rotation-angle update each time the
     * invisible view is laid out.
     */
    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // ignore when view has no size
            if (right == 0 || bottom == 0) {
                return;
            }

            if (JalvibexEnvironment.getInstance().getSystemTracesGenerator() == null) {
                LogWrapper.warn(sLogTag, "System generator is null in mLayoutChangeListener.onLayoutChange()", Scope.Generation);
                return;
            }

            JalvibexEnvironment.getInstance().getSystemTracesGenerator().updateRotationAngle(right, bottom);
        }
    };

    /**
     * Example: a key made of SendBundleActivity's class name followed by an identity hash starts
     * with that name, so it is excluded. Any class whose name has an excluded name as a prefix
     * also matches.
     */
    private boolean isExcluded(String activityKey) {
        for (int i = 0; i < sExcludedActivities.size(); ++i) {
            if (activityKey.startsWith(sExcludedActivities.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Updates the rotation angle on every tick, even when there is no usable activity or showing
     * overlay. Any reflection or cast failure is logged and swallowed, so later ticks still run.
     */
    private void updateDialog() {
        updateRotationAngle();

        if (ViewUtils.canBeUsed(getActivity()) == false) {
            return;
        }

        if (getCurrentDialog() == null || !getCurrentDialog().isShowing()) {
            return;
        }

        try {
            WindowManager windowManager = getCurrentDialog().getWindow().getWindowManager();

            // Resolved once and cached by TouchesReflectionHelper. It throws if WindowManagerImpl
            // or its field is missing, and the catch below handles that.
            Field globalField = TouchesReflectionHelper.getGlobalField();
            final Object globalViewManager = globalField.get(windowManager);

            if (globalViewManager != null) {
                List<?> viewsValue = TouchesReflectionHelper.getViews(globalViewManager);
                if (viewsValue != null) {
                    updateLastDialogsCount(viewsValue);

                    // Example: the previous tick saw 2 windows and this one sees 3, so only the
                    // last entry is examined. If two windows appear within one tick, only the
                    // later one is checked. A shrinking list is simply recorded.
                    if (mPreviousWindowCount != null && viewsValue.size() > mPreviousWindowCount) {
                        // A window was added; if it is an application window, re-create our
                        // touches overlay above it
                        updateDialog((View)viewsValue.get(viewsValue.size() - 1), viewsValue);
                    }

                    // Stored on every successful scan, so the next tick compares against the
                    // current size.
                    mPreviousWindowCount = viewsValue.size();
                }
            }
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to update touches overlay.", e);
        }
    }

    /**
     * Uses the application's display metrics instead of a view size, so it works even before the
     * invisible view has been laid out.
     */
    private void updateRotationAngle() {
        JalvibexEnvironment jalvibexEnvironment = JalvibexEnvironment.getInstance();
        // The generator can be absent, as in mLayoutChangeListener.
        if (jalvibexEnvironment.getSystemTracesGenerator() == null) {
            return;
        }
        DisplayMetrics displayMetrics = jalvibexEnvironment.getDeviceInfoProvider().getDisplayMetrics(jalvibexEnvironment.getApplication());
        jalvibexEnvironment.getSystemTracesGenerator().updateRotationAngle(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Counts windows whose layout params are TYPE_APPLICATION, skipping overlays. Focus is true if
     * any window, overlays included, has window focus. Example: a count going from 2 to 1 updates
     * both timestamps, while 1 to 0 updates only the close-dialog timestamp.
     */
    private void updateLastDialogsCount(List<?> viewsValue) {
        if (viewsValue == null) {
            return;
        }

        int dialogsCount = 0;
        boolean hasWindowFocus = false;

        for (Object viewObject : viewsValue) {
            if (!(viewObject instanceof View)) {
                continue;
            }

            View view = (View)viewObject;

            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            hasWindowFocus |= view.hasWindowFocus();

            if (mOverlayDialogsDecorViews.contains(view)) {
                continue;
            }

            WindowManager.LayoutParams layoutParams = ((WindowManager.LayoutParams)view.getLayoutParams());
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                dialogsCount++;
            }
        }

        if (mLastDialogsCount > dialogsCount) {
            JalvibexEnvironment.getInstance().State.updateCloseDialogTimestamp();
        }

        if (dialogsCount > 0 && mLastDialogsCount > dialogsCount) {
            JalvibexEnvironment.getInstance().State.updateCloseNotOnlyDialogTimestamp();
        }

        JalvibexEnvironment.getInstance().State.setAppWindowHasFocus(hasWindowFocus);

        mLastDialogsCount = dialogsCount;
    }

    /**
     * Reacts only to a newly added application-type window that is not an overlay. It replaces the
     * current overlay with a new one so the overlay is added after that window, then hides the
     * soft keyboard of the nearest application or base-application window below it.
     */
    private void updateDialog(View newWindowDecorView, List<?> viewsValue) {
        if (!(newWindowDecorView.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }

        if (mOverlayDialogsDecorViews.contains(newWindowDecorView)) {
            return;
        }

        WindowManager.LayoutParams layoutParams =
                ((WindowManager.LayoutParams)newWindowDecorView.getLayoutParams());

        if ((layoutParams.type != WindowManager.LayoutParams.TYPE_APPLICATION)) {
            return;
        }

        // Does nothing unless both the current overlay and the activity are still reachable. If it
        // runs, it also drops the activity's map entry.
        removeDialog(getCurrentDialog(), getActivity());
        if (getActivity() != null) {
            setCurrentDialog(createAndInitializeDialog(getActivity()));
        }

        // Looked up again because the list may hold the view at an index other than the last. A
        // missing view skips the keyboard step.
        int windowIndex = viewsValue.indexOf(newWindowDecorView);
        if (windowIndex < 0) {
            return;
        }

        // Walks downward from the window just below the new one and stops at the first application
        // or base-application window.
        for (int i = windowIndex - 1; i >= 0; --i) {
            View view = (View)viewsValue.get(i);
            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            layoutParams = (WindowManager.LayoutParams)view.getLayoutParams();
            if ((layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) ||
                (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION)) {
                InputMethodManager inputManager = (InputMethodManager)JalvibexEnvironment.getInstance().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return;
            }
        }
    }

    /**
     * Requires both arguments. A null activity leaves the dialog showing and its map entry in
     * place.
     */
    private void removeDialog(ListenTouchesDialog dialog, Activity activity) {
        if (dialog != null && activity != null) {
            dialog.dismiss();
            mActivityNameToDialogMap.remove(getMapKey(activity));
        }
    }

    /**
     * Replaces any earlier map entry for the same activity instance. The touch listener returns
     * false so it does not consume the event, and it records only while mIsActive is set.
     */
    private ListenTouchesDialog createAndInitializeDialog(Activity activity) {
        ListenTouchesDialog uiOverlay = createDialog(activity);
        mActivityNameToDialogMap.put(getMapKey(activity), new WeakReference<>(uiOverlay));
        uiOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsActive) {
                    registerTouchEvent(event);
                }
                return false;
            }
        });
        return uiOverlay;
    }

    private String getMapKey(Activity activity) {
        // The identity hash tells apart two live instances of the same activity class.
        return activity.getClass().getName() + System.identityHashCode(activity);
    }

    /**
     * Builds a full-screen application-type window at alpha 0 anchored top-start.
     * FLAG_NOT_FOCUSABLE keeps input focus with the app's own window, and FLAG_SPLIT_TOUCH allows
     * touches to be split across windows.
     */
    private ListenTouchesDialog createDialog(Activity activity) {
        ListenTouchesDialog dialog = new ListenTouchesDialog(activity, this);
        dialog.setOwnerActivity(activity);

        final Window window = dialog.getWindow();
        int wndFlags = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // keep the overlay fullscreen if its window already is
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            wndFlags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        // Lets the overlay draw behind the system bars. Combined with the transparent status bar
        // below, the status bar area keeps looking unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wndFlags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                wndFlags, PixelFormat.TRANSPARENT);

        params.gravity = Gravity.START | Gravity.TOP;

        params.alpha = 0;
        // Keeps the rotation animation already set on the dialog's window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            params.rotationAnimation = window.getAttributes().rotationAnimation;
        }
        window.setAttributes(params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
        }
        return dialog;
    }

    /**
     * Clears entries whose dialog has been collected. An entry whose owner is not this exact
     * activity is ignored, so the caller creates a new overlay.
     */
    private ListenTouchesDialog getExistingDialog(Activity activity) {
        String key = getMapKey(activity);
        WeakReference<ListenTouchesDialog> existingUIOverlayWeakRef = mActivityNameToDialogMap.get(key);
        if (existingUIOverlayWeakRef == null) {
            return null;
        }

        ListenTouchesDialog existingUIOverlay = existingUIOverlayWeakRef.get();
        if (existingUIOverlay == null) {
            mActivityNameToDialogMap.remove(key);
            return null;
        } else if (activity.equals(existingUIOverlay.getOwnerActivity())) {
            return existingUIOverlay;
        }

        return null;
    }

    /**
     * Wraps from Integer.MAX_VALUE to 0. Otherwise ids rise by one, so a counter at 0 yields 1
     * first. Each call also writes the counter to preferences.
     */
    private static int nextTouchId() {
        sTouchCounter = (sTouchCounter == Integer.MAX_VALUE) ? 0 : sTouchCounter + 1;
        JalvibexEnvironment.getInstance().getPreferences().putTouchCounter(sTouchCounter);
        return sTouchCounter;
    }

    /**
     * Coordinates are screen-based and divided by the normalized display density. In secure mode
     * no down event is stored, so later move and up events find no entry and are dropped.
     */
    private void registerTouchEvent(MotionEvent originalEvent) {
        int eventAction = originalEvent.getActionMasked();
        float displayDensity = JalvibexEnvironment.getInstance()
                .getDeviceInfoProvider()
                .getNormalizedDisplayDensity(JalvibexEnvironment.getInstance().getApplication());

        boolean isSecureMode = JalvibexEnvironment.getInstance().isSecureMode();

        // In case security is enabled and first starting event is fired, we don't want to register touch events
        if (isSecureMode && (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_POINTER_DOWN)) {
            return;
        }

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int actionIndex = originalEvent.getActionIndex();
                // Extract events data
                int pointerId = originalEvent.getPointerId(actionIndex);

                // A repeated down for a pointer that is still open only logs a warning, and the
                // new begin event then replaces the old one.
                if (mCurrentTouches.get(pointerId) != null) {
                    LogWrapper.warn(sLogTag, "mCurrentTouches already contains key = " + pointerId);
                }

                // Create touch event
                TouchEvent touchBeginEvent = new TouchEvent(System.currentTimeMillis());
                touchBeginEvent.type = TouchEvent.Type.Begin.toString();
                touchBeginEvent.id = Integer.toString(nextTouchId());
                touchBeginEvent.x = getServerApiEventX(originalEvent.getX(actionIndex), displayDensity);
                touchBeginEvent.y = getServerApiEventY(originalEvent.getY(actionIndex), displayDensity);

                // register event
                mEventsManager.addTouchEvent(touchBeginEvent);
                // add to current map
                mCurrentTouches.put(pointerId, touchBeginEvent);

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                actionIndex = originalEvent.getActionIndex();
                // Extract events data
                pointerId = originalEvent.getPointerId(actionIndex);

                // An up for a pointer with no stored begin event emits nothing.
                TouchEvent eventBeginAction = mCurrentTouches.get(pointerId);
                if (eventBeginAction != null) {
                    // remove from current map
                    mCurrentTouches.remove(pointerId);
                    // Create blank end event
                    TouchEvent touchEndEvent = new TouchEvent(System.currentTimeMillis());
                    touchEndEvent.type = TouchEvent.Type.End.toString();
                    touchEndEvent.id = eventBeginAction.id;
                    touchEndEvent.x = getServerApiEventX(originalEvent.getX(actionIndex), displayDensity);
                    touchEndEvent.y = getServerApiEventY(originalEvent.getY(actionIndex), displayDensity);
                    // register event
                    mEventsManager.addTouchEvent(touchEndEvent);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                int pointerCount = originalEvent.getPointerCount();

                for (int pi = 0; pi < pointerCount; pi++) {
                    // Extract events data
                    pointerId = originalEvent.getPointerId(pi);
                    // Get original event
                    TouchEvent previousEvent = mCurrentTouches.get(pointerId);
                    if (previousEvent != null) {
                        // Extract event coords
                        int newX = getServerApiEventX(originalEvent.getX(pi), displayDensity);
                        int newY = getServerApiEventY(originalEvent.getY(pi), displayDensity);

                        // A move event is emitted only when the rounded coordinates change. The
                        // stored begin event's x and y are updated, so the next move is compared
                        // with the last reported position.
                        if ((previousEvent.x != newX) || (previousEvent.y != newY)) {
                            TouchEvent moveEvent = new TouchEvent(System.currentTimeMillis());
                            moveEvent.type = TouchEvent.Type.Move.toString();
                            moveEvent.id = previousEvent.id;
                            moveEvent.x = previousEvent.x = newX;
                            moveEvent.y = previousEvent.y = newY;

                            mEventsManager.addTouchEvent(moveEvent);
                        }
                    } else if (!isSecureMode) {
                        LogWrapper.warn(sLogTag, "Didn't find ACTION_DOWN event for ACTION_MOVE event");
                    }
                }

                break;
        }
    }

    /**
     * Adds the overlay's screen left edge to the event x, divides by density and rounds. Example:
     * left 0, x 301 and density 2 gives 150.5, which rounds to 151. Returns 0 when there is no
     * current overlay.
     */
    private int getServerApiEventX(float x, float displayDensity) {

        return (getCurrentDialog() != null) ?
                Math.round((getCurrentDialog().getLocationOnScreen()[0] + x) / displayDensity) : 0;
    }

    /**
     * Same as the x conversion, using the overlay's top edge.
     */
    private int getServerApiEventY(float y, float displayDensity) {
        return (getCurrentDialog() == null) ?
                0 :
                Math.round((getCurrentDialog().getLocationOnScreen()[1] + y) / displayDensity);
    }

    private ListenTouchesDialog getCurrentDialog() {
        return mCurrentDialog == null ? null : mCurrentDialog.get();
    }

    /**
     * The dialog must not be null. It is shown before being stored, so getCurrentDialog returns a
     * showing overlay until it is paused or dismissed.
     */
    private void setCurrentDialog(ListenTouchesDialog dialog) {
        dialog.show();
        mCurrentDialog = new WeakReference<>(dialog);
        mOverlayDialogsDecorViews.add(dialog.getWindow().getDecorView());
    }

    private Activity getActivity() {
        return mActivity == null ? null : mActivity.get();
    }


}
