/*
 * Tracks where views marked as secure have been on screen, along with their scrolling ancestors,
 * their root views and the soft keyboard, so that a caller can ask which screen areas held secure
 * content during a time window. addSecureView attaches layout, scroll and focus listeners. Those
 * listeners append timestamped ViewState entries, pruned with the KEEP_VIEW_POSITION_TIME_MS
 * limit, to per-view histories kept in weak-keyed maps guarded by mSyncObject; keyboard rectangles
 * sit in a separate list with its own lock. getViewStatesForPeriod then reads these histories,
 * with each view's scroll-container and root-view history, and answers either with a list of
 * rectangles or with a whole-screen result.
 */
package com.jalvibex.library.privacy;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.RectangleUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * isLaidOut(), used before every initial state is recorded, is available from API 19, which
 * matches the target level declared here.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SecureViewsManager {
    /**
     * Age limit passed to HasTimestamp.Util.removeOldValues before every new view state or
     * keyboard rectangle is stored.
     */
    public static final long KEEP_VIEW_POSITION_TIME_MS = 300;

    /**
     * If multi-window mode was seen less than this long ago, a non-dialog view's query window is
     * reset to start this long before its end; see getStartTimestamp.
     */
    private static final long MULTI_WINDOW_CHECK_PERIOD_MS = 1000;
    /**
     * Dialog views always get a query window that ends at endTimestamp and starts this many
     * milliseconds earlier.
     */
    private static final long DIALOG_CHECK_PERIOD_MS = 1300;
    /**
     * updatePositionsIfNecessary only re-measures views when a layout callback stamped
     * mOnLayoutCalledTimestamp within this many milliseconds.
     */
    private static final long UPDATE_POSITION_AFTER_LAYOUT_TIME_MS = 200;
    /**
     * Converted to pixels in initializePxValues and subtracted from the visible frame bottom, so
     * the stored keyboard rectangle starts higher on screen. At density 2.0 this is 170 px.
     */
    private static final int KEYBOARD_RECT_VERTICAL_ADDITION_DP = 85;

    private static final String sLogTag = SecureViewsManager.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * Set once by the static block. It gates every reference to NestedScrollView and AppBarLayout
     * so those classes are only touched when both could be loaded.
     */
    private static boolean sIsNestedScrollViewClassLoaded;

    /**
     * Weak keys let a secure view drop out of tracking once nothing else references it. Each value
     * holds the view's state history, focus data and its scroll container and root view.
     */
    private final WeakHashMap<View, ViewInfo> mViewToInfoMap = new WeakHashMap<>();
    /**
     * Filled by addScrollableAncestorListeners with the nearest ScrollView or NestedScrollView
     * above each secure view, together with that container's own history, last scroll position and
     * optional AppBarLayout.
     */
    private final WeakHashMap<View, ScrollViewInfo> mScrollViewToInfoMap = new WeakHashMap<>();
    /**
     * Root views of the secure views. Apart from the initial state in addDecorView, states are
     * appended only through updateDecorViewStateForView, which runs in multi-window mode only.
     */
    private final WeakHashMap<View, ViewStatesContainer> mDecorViewToInfoMap = new WeakHashMap<>();
    /**
     * Guarded by its own monitor rather than mSyncObject. updateIsKeyboardShown skips appending a
     * rectangle equal to the last entry.
     */
    private final List<CoordinatesInfo<Rect>> mKeyboardRectInfos = new LinkedList<>();
    /**
     * Scratch set used only inside onScrollChanged, where it is cleared before and after each
     * pass.
     */
    private final HashSet<View> mChangedScrollViews = new HashSet<>();
    /**
     * Scratch list shared by getMinSavedScrollViewPosition and getMaxDecorViewRect. Each clears it
     * first, and both are called one after the other under mSyncObject from
     * getViewStatesForPeriod.
     */
    private final ArrayList<ViewState> mActualScrollViewStates = new ArrayList<>();

    /**
     * Guards the three weak maps and the ViewInfo and ScrollViewInfo objects stored in them.
     */
    private final Object mSyncObject = new Object();
    /**
     * Output buffer for getLocationOnScreen. getRect and addViewState synchronize on this array
     * itself so they can share it.
     */
    private final int[] mLocation = new int[2];
    /**
     * The same Point instance is returned by every non-null getMinSavedScrollViewPosition call, so
     * its value holds only until the next call.
     */
    private final Point mScrollViewPosition = new Point();
    private final Rect mVisibleWindowRect = new Rect();
    private final Rect mKeyboardRect = new Rect();

    /**
     * Null until initializePxValues runs with a non-null context. The getters below fill it
     * lazily.
     */
    private Integer mMinComponentDifferencePx;
    private Integer mKeyboardRectVerticalAdditionPx;
    /**
     * Written in updateIsKeyboardShown whenever a keyboard is detected and read without a lock by
     * isKeyboardWasShownInPeriod and addKeyboardArea.
     */
    private Long mLastKeyboardShownTimestamp;
    /**
     * Null until the first measurement, which is also why addKeyboardArea measures when it is
     * null.
     */
    private Boolean mIsKeyboardShown;
    /**
     * Declared as Object so this field's type does not depend on AppBarLayout. It holds an
     * AppBarLayout.OnOffsetChangedListener only when sIsNestedScrollViewClassLoaded is true.
     */
    private Object mOffsetChangedListener;
    /**
     * Last time multi-window mode was observed. Starting at 0 makes the 1000 ms check in
     * getStartTimestamp fail until multi-window mode is actually seen.
     */
    private long mLastWasInMultiWindowMode;
    /**
     * Stamped by the layout listener and read by updatePositionsIfNecessary to decide whether a
     * refresh is worth doing.
     */
    private long mOnLayoutCalledTimestamp = 0;
    private final Object mLastWasInMultiWindowModeSyncObject = new Object();

    static {
        // The flag becomes true only when both classes load. Any failure leaves every
        // nested-scroll and app-bar path disabled.
        try {
            Class.forName("android.support.v4.widget.NestedScrollView");
            Class.forName("android.support.design.widget.AppBarLayout");
            sIsNestedScrollViewClassLoaded = true;
        } catch (Exception ex) {
            sIsNestedScrollViewClassLoaded = false;
        }
    }

    /**
     * Creates the offset listener only when the support classes exist. It also registers the
     * dialog-closed handler, so closing such a dialog triggers updateViewsStates.
     */
    public SecureViewsManager(JalvibexState jalvibexState) {
        if (sIsNestedScrollViewClassLoaded) {
            initializeOffsetChangedListener();
        }

        jalvibexState.setNotOnlyDialogClosedListener(mNotOnlyDialogClosedHandler);
    }

    /**
     * @param view - view that should be marked as secure.
     */
    public void addSecureView(View view) {
        // A null view is ignored entirely, with no lock taken and no listener touched.
        if (view != null) {
            synchronized (mSyncObject) {
                // The pixel thresholds are derived from the first registered view's context and
                // reused afterwards.
                if (mMinComponentDifferencePx == null) {
                    initializePxValues(view.getContext());
                }

                // The container gets its own listeners and a new ScrollViewInfo. Registering
                // another view under the same container replaces that entry, so the container's
                // history restarts.
                View scrollContainer = getScrollableAncestor(view);
                if (scrollContainer != null) {
                    addScrollableAncestorListeners(scrollContainer);
                }

                // addDecorView also replaces any existing container for this root view with a
                // fresh one.
                View decorView = view.getRootView();
                addDecorView(decorView);
                ViewInfo viewInfo = new ViewInfo(scrollContainer, decorView);

                // Views whose handling type is None are never focus-tracked, and the keyboard
                // check in getViewStatesForPeriod skips them.
                viewInfo.FocusedStateHandlingType = FocusedStateHandlingType.get(view);
                if (viewInfo.FocusedStateHandlingType != FocusedStateHandlingType.None) {
                    // Removing before adding keeps the shared focus listener registered at most
                    // once, even when the same view is added again.
                    view.getViewTreeObserver().removeOnGlobalFocusChangeListener(mGlobalFocusChangeListener);
                    view.getViewTreeObserver().addOnGlobalFocusChangeListener(mGlobalFocusChangeListener);
                }

                // put replaces any earlier ViewInfo for this view, so a repeated registration
                // starts an empty history.
                mViewToInfoMap.put(view, viewInfo);

                // A view that is not laid out yet gets no initial state. Its first state then
                // comes from the layout listener.
                if (view.isLaidOut()) {
                    Context context = getContext(view);

                    if (context == null) {
                        // Returning here also skips the layout and scroll listener registration
                        // that follows the synchronized block.
                        return;
                    }

                    int displayOrientation = JalvibexEnvironment.getInstance().
                            getDeviceInfoProvider().getScreenOrientation(context);

                    viewInfo.States.add(new ViewState(System.currentTimeMillis(), getRect(view), displayOrientation));
                    viewInfo.HasFocus = view.hasFocus();
                }
            }

            // Listeners are attached outside the lock. Remove-then-add again prevents double
            // registration.
            view.removeOnLayoutChangeListener(mLayoutChangeListener);
            view.addOnLayoutChangeListener(mLayoutChangeListener);

            view.getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
            view.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
        }
    }

    /**
     * @param view - view that should be unmarked.
     */
    public void removeSecureView(View view) {
        if (view != null) {
            // Only the layout listener is detached. The scroll and focus listeners act through
            // mViewToInfoMap, so once the entry is gone they no longer touch this view.
            view.removeOnLayoutChangeListener(mLayoutChangeListener);

            synchronized (mSyncObject) {
                mViewToInfoMap.remove(view);
            }
        }
    }

    /**
     * isShown() is true only when the view and all of its ancestors are visible and attached, so
     * views in hidden windows do not count.
     */
    public boolean hasVisibleSecureView() {
        synchronized (mSyncObject) {
            for (View view : mViewToInfoMap.keySet()) {
                if (view.isShown()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True when any secure view is shown now or was last seen shown after startTimestamp.
     */
    public boolean hadVisibleSecureViewInTimePeriod(long startTimestamp) {
        return hadVisibleSecureViewInTimePeriod(startTimestamp, null);
    }

    public boolean hasSecureViews() {
        synchronized (mSyncObject) {
            return mViewToInfoMap.isEmpty() == false;
        }
    }

    /**
     * Returns true as soon as one view's isInDialog result matches the requested kind.
     */
    public boolean hasSecureViews(boolean isDialogView) {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> entry : mViewToInfoMap.entrySet()) {
                if (isDialogView == entry.getValue().isInDialog(entry.getKey())) {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean hadVisibleSecureViewsInDialog(long startTimestamp) {
        return hadVisibleSecureViewInTimePeriod(startTimestamp, true);
    }

    /**
     * After an optional re-measure, each view gets its own window start. Hidden views not seen
     * recently are skipped, focus-tracked views may add keyboard rectangles, and the rest have
     * their states filtered against the scroll container's top-most rect and the root view's
     * bounding rect. Any WholeScreen answer returns at once and discards the collected rectangles.
     */
    public SecureViewsArea getViewStatesForPeriod(long startTimestamp, long endTimestamp, int displayOrientation) {
        SecureViewsAreaType viewsAreaType = SecureViewsAreaType.None;
        updatePositionsIfNecessary();
        ArrayList<ViewState> result = new ArrayList<>();

        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> entry : mViewToInfoMap.entrySet()) {
                ViewInfo viewInfo = entry.getValue();
                // The start can be moved to end minus 1300 ms for dialogs, or to end minus 1000 ms
                // after recent multi-window use.
                long localStartTimestamp = getStartTimestamp(entry.getKey(), viewInfo, startTimestamp, endTimestamp);

                if (entry.getKey().isShown()) {
                    viewInfo.LastShownTimestamp = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - viewInfo.LastShownTimestamp > endTimestamp - localStartTimestamp) {
                    continue;
                }

                if (viewInfo.States.size() == 0) {
                    continue;
                }

                // Focus is read lazily when neither registration nor the focus listener has set it
                // yet.
                if (viewInfo.HasFocus == null) {
                    viewInfo.HasFocus = entry.getKey().hasFocus();
                }

                // A password field contributes nothing unless it held focus at some point in the
                // window.
                if (viewInfo.FocusedStateHandlingType == FocusedStateHandlingType.PasswordEdit &&
                        viewInfo.wasFocusedAfterTimestamp(localStartTimestamp) == false) {
                    continue;
                }

                // The keyboard check repeats for later focus-tracked views while the result is
                // still None. Once one of them yields Rects, it is not repeated.
                if (viewsAreaType == SecureViewsAreaType.None &&
                        viewInfo.FocusedStateHandlingType != FocusedStateHandlingType.None) {
                    viewsAreaType = addKeyboardArea(entry, localStartTimestamp, endTimestamp, displayOrientation, result);

                    if (viewsAreaType == SecureViewsAreaType.WholeScreen) {
                        return new SecureViewsArea(viewsAreaType, null);
                    }
                }

                // Both derived values may be null when there is no container, root view or
                // history. They are passed to getActualViewStates along with the view's own
                // states.
                Point minSavedScrollViewPosition = getMinSavedScrollViewPosition(
                        viewInfo.getScrollContainer(),
                        localStartTimestamp,
                        endTimestamp);

                Rect maxDecorViewRect = getMaxDecorViewRect(
                        viewInfo.getDecorView(),
                        localStartTimestamp,
                        endTimestamp);

                // Matching states are appended to result. A WholeScreen answer ends the whole
                // query.
                if (ViewState.getActualViewStates(
                        viewInfo.States,
                        minSavedScrollViewPosition,
                        maxDecorViewRect,
                        localStartTimestamp,
                        endTimestamp,
                        displayOrientation,
                        result) == SecureViewsAreaType.WholeScreen) {
                    return new SecureViewsArea(SecureViewsAreaType.WholeScreen, null);
                }
            }
        }

        // Rects is returned even when the list is empty, that is, when no view contributed
        // anything.
        return new SecureViewsArea(SecureViewsAreaType.Rects, result);
    }

    /**
     * Unsynchronized read of the timestamp that updateIsKeyboardShown sets.
     */
    public boolean isKeyboardWasShownInPeriod(long startTimestamp) {
        return mLastKeyboardShownTimestamp != null && mLastKeyboardShownTimestamp >= startTimestamp;
    }

    private long getLastWasInMultiWindowMode() {
        synchronized (mLastWasInMultiWindowModeSyncObject) {
            return mLastWasInMultiWindowMode;
        }
    }

    private void setLastWasInMultiWindowMode(long value) {
        synchronized (mLastWasInMultiWindowModeSyncObject) {
            mLastWasInMultiWindowMode = value;
        }
    }

    /**
     * A null isDialogView means views of every kind are considered. Otherwise only views whose
     * isInDialog result matches are counted.
     */
    private boolean hadVisibleSecureViewInTimePeriod(long startTimestamp, Boolean isDialogView) {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> entry : mViewToInfoMap.entrySet()) {
                if (isDialogView != null && isDialogView != entry.getValue().isInDialog(entry.getKey())) {
                    continue;
                }

                if (entry.getKey().isShown() ||
                        entry.getValue().LastShownTimestamp > startTimestamp) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns at once unless a layout callback ran within the last 200 ms. Otherwise it snapshots
     * the shown views that have history and the shown scroll containers under the lock, then
     * records new states on the UI thread. It waits at most 25 ms, so the query goes on with the
     * existing states if that work has not finished yet.
     */
    private void updatePositionsIfNecessary() {
        if (System.currentTimeMillis() - mOnLayoutCalledTimestamp > UPDATE_POSITION_AFTER_LAYOUT_TIME_MS) {
            return;
        }

        // The lists are filled under the lock, so the UI-thread runnable iterates these copies
        // rather than the weak maps.
        final ArrayList<View> scrollViewsToUpdate = new ArrayList<>();
        final ArrayList<View> viewsToUpdate = new ArrayList<>();

        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> entry : mViewToInfoMap.entrySet()) {
                if (entry.getKey().isShown() && entry.getValue().States.size() != 0) {
                    viewsToUpdate.add(entry.getKey());
                }

            }
            for (View scrollView : mScrollViewToInfoMap.keySet()) {
                if (scrollView.isShown()) {
                    scrollViewsToUpdate.add(scrollView);
                }
            }
        }

        final Semaphore semaphore = new Semaphore(0);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (View view : viewsToUpdate) {
                    addViewState(view, mViewToInfoMap.get(view));
                }
                for (View view : scrollViewsToUpdate) {
                    addViewState(view, mScrollViewToInfoMap.get(view));
                }
                semaphore.release();
            }
        });

        try {
            // The tryAcquire result is ignored, and an interruption just ends the wait early.
            semaphore.tryAcquire(25, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) { }
    }

    /**
     * Returns None when the view was not focused in the window. It returns WholeScreen for
     * landscape or dialog views. Otherwise, if the input method is active for this view or a
     * keyboard was detected since the window start, it re-measures and appends the stored keyboard
     * rectangles, each stamped with endTimestamp.
     */
    private SecureViewsAreaType addKeyboardArea(Map.Entry<View, ViewInfo> entry, long localStartTimestamp, long endTimestamp, int displayOrientation, List<ViewState> result) {
        if (!entry.getValue().wasFocusedAfterTimestamp(localStartTimestamp)) {
            return SecureViewsAreaType.None;
        }

        // In landscape mode the whole screen is hidden.
        if (displayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return SecureViewsAreaType.WholeScreen;
        }

        if (entry.getValue().isInDialog(entry.getKey())) {
            // Views in dialogs hide the whole screen.
            return SecureViewsAreaType.WholeScreen;
        }

        // isActive(view) asks the input method manager whether this view is its current input
        // target.
        boolean isKeyboardActive = ((InputMethodManager) JalvibexEnvironment.getInstance().getApplication().
                getSystemService(Context.INPUT_METHOD_SERVICE)).isActive(entry.getKey());

        boolean wasShown = mLastKeyboardShownTimestamp != null && mLastKeyboardShownTimestamp >= localStartTimestamp;

        if (isKeyboardActive || wasShown) {
            // Re-measures only when the state is unknown or was last seen as shown. Once it is
            // false, only the layout listener on an EditText refreshes it.
            if (mIsKeyboardShown == null || mIsKeyboardShown == true) {
                updateIsKeyboardShown(entry.getKey());
            }

            // A keyboard seen earlier in the window is enough to report its rectangles, even if
            // the fresh measurement says it is hidden now.
            if (mIsKeyboardShown == true || wasShown) {
                List<Rect> keyboardRects = getActualKeyboardRects(localStartTimestamp, endTimestamp);

                for (Rect rect : keyboardRects) {
                    result.add(new ViewState(endTimestamp, rect, displayOrientation));
                }

                return SecureViewsAreaType.Rects;
            }
        } else {
            return SecureViewsAreaType.None;
        }

        // Reached when the input method is active but no keyboard is visible and none was seen in
        // the window.
        return SecureViewsAreaType.None;
    }

    @NonNull
    private List<Rect> getActualKeyboardRects(long localStartTimestamp, long endTimestamp) {
        List<Rect> keyboardCoordinates;
        synchronized (mKeyboardRectInfos) {
            keyboardCoordinates = CoordinatesInfo.getActualCoordinates(mKeyboardRectInfos, localStartTimestamp, endTimestamp);
        }

        return RectangleUtils.mergeRects(keyboardCoordinates);
    }

    @Nullable
    private Point getMinSavedScrollViewPosition(View scrollContainer, long localStartTimestamp, long endTimestamp) {
        if (scrollContainer == null) {
            return null;
        }

        ScrollViewInfo scrollViewInfo = mScrollViewToInfoMap.get(scrollContainer);

        if (scrollViewInfo == null) {
            LogWrapper.warn(sLogTag, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            return null;
        }

        Context context = getContext(scrollContainer);
        if (context == null) {
            return null;
        }

        int displayOrientation = JalvibexEnvironment.getInstance().
                getDeviceInfoProvider().getScreenOrientation(context);

        // Cleared because the same scratch list is reused by getMaxDecorViewRect.
        mActualScrollViewStates.clear();

        ViewState.getActualViewStates(
                scrollViewInfo.States,
                null,
                null,
                localStartTimestamp,
                endTimestamp,
                displayOrientation,
                mActualScrollViewStates);

        Point result = null;
        if (mActualScrollViewStates.size() != 0) {
            Rect minView = getRectWithMinTop(mActualScrollViewStates);
            mScrollViewPosition.y = minView.top;
            mScrollViewPosition.x = minView.left;
            result = mScrollViewPosition;
        }

        return result;
    }

    @Nullable
    private Rect getMaxDecorViewRect(View decorView, long localStartTimestamp, long endTimestamp) {
        if (decorView == null) {
            return null;
        }

        ViewStatesContainer decorViewInfo = mDecorViewToInfoMap.get(decorView);

        if (decorViewInfo == null) {
            LogWrapper.warn(sLogTag, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            return null;
        }

        Context context = getContext(decorView);
        if (context == null) {
            return null;
        }

        int displayOrientation = JalvibexEnvironment.getInstance().
                getDeviceInfoProvider().getScreenOrientation(context);

        mActualScrollViewStates.clear();

        ViewState.getActualViewStates(
                decorViewInfo.States,
                null,
                null,
                localStartTimestamp,
                endTimestamp,
                displayOrientation,
                mActualScrollViewStates);

        Rect result = null;
        if (mActualScrollViewStates.size() != 0) {
            result = getMaxRect(mActualScrollViewStates);
        }

        return result;
    }

    private Rect getMaxRect(List<ViewState> actualViewStates) {
        // The first rect is copied so widening the result never alters a stored state. The list
        // must not be empty, and the caller checks this.
        Rect result = new Rect(actualViewStates.get(0).Coordinates);

        for (int i = 1; i < actualViewStates.size(); i++) {
            Rect current = actualViewStates.get(i).Coordinates;

            result.left = Math.min(current.left, result.left);
            result.top = Math.min(current.top, result.top);
            result.right = Math.max(current.right, result.right);
            result.bottom = Math.max(current.bottom, result.bottom);
        }

        return result;
    }

    private Rect getRectWithMinTop(List<ViewState> actualViewStates) {
        // Returns the stored Rect itself, not a copy. On equal tops the earlier state wins because
        // the comparison is strict.
        Rect result = actualViewStates.get(0).Coordinates;

        for (int i = 1; i < actualViewStates.size(); i++) {
            Rect current = actualViewStates.get(i).Coordinates;
            if (current.top < result.top) {
                result = current;
            }
        }

        return result;
    }

    /**
     * Attaches the container's layout listener and, when support classes exist, the AppBarLayout
     * offset listener. It then stores a new ScrollViewInfo with an initial state if the container
     * is already laid out.
     */
    private void addScrollableAncestorListeners(View scrollContainer) {
        scrollContainer.removeOnLayoutChangeListener(mScrollViewLayoutChangeListener);
        scrollContainer.addOnLayoutChangeListener(mScrollViewLayoutChangeListener);

        View appBarLayout = sIsNestedScrollViewClassLoaded ? addSpecialNestedScrollViewListener(scrollContainer) : null;
        ScrollViewInfo scrollViewInfo = new ScrollViewInfo(new WeakReference<>(appBarLayout));

        if (scrollContainer.isLaidOut()) {
            Context context = getContext(scrollContainer);
            if (context == null) {
                // Returning here leaves the container out of mScrollViewToInfoMap, although its
                // layout listener stays attached.
                return;
            }

            int displayOrientation = JalvibexEnvironment.getInstance().
                    getDeviceInfoProvider().getScreenOrientation(context);

            scrollViewInfo.States.add(new ViewState(System.currentTimeMillis(), getRect(scrollContainer), displayOrientation));
        }

        mScrollViewToInfoMap.put(scrollContainer, scrollViewInfo);
    }

    /**
     * Walks up the parents and returns the nearest ScrollView or NestedScrollView. It returns null
     * once a parent is not a View, which is the case above the root.
     */
    private View getScrollableAncestor(View view) {
        while (true) {
            ViewParent viewParent = view.getParent();

            if (viewParent instanceof View == false) {
                return null;
            }

            view = (View) viewParent;
            if (view instanceof ScrollView) {
                return view;
            }

            if (sIsNestedScrollViewClassLoaded && isNestedScrollView(view)) {
                return view;
            }
        }
    }

    /**
     * Kept in its own method so NestedScrollView is only referenced after the flag check in the
     * caller.
     */
    private boolean isNestedScrollView(View view) {
        return view instanceof NestedScrollView;
    }

    /**
     * Prunes old keyboard rectangles, then compares the window's visible frame with the display
     * metrics. For a shown keyboard with a 1920 px display, a visible bottom of 1100 and density
     * 2.0, subtracting 170 gives a stored rectangle of (0,930,width,1920). A negative top is
     * clamped to 0, and a rectangle equal to the last one is not stored again.
     */
    private void updateIsKeyboardShown(View view) {
        // Computed before taking the keyboard list's lock, because it takes mSyncObject itself.
        boolean shouldAddKeyboardRectVerticalAddition = shouldAddKeyboardRectVerticalAddition();

        synchronized (mKeyboardRectInfos) {
            HasTimestamp.Util.removeOldValues(mKeyboardRectInfos, KEEP_VIEW_POSITION_TIME_MS);

            Context context = getContext(view);
            if (context == null) {
                return;
            }

            DisplayMetrics displayMetrics = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getDisplayMetrics(context);
            try {
                // On failure the method returns early, and mIsKeyboardShown keeps its previous
                // value.
                view.getWindowVisibleDisplayFrame(mVisibleWindowRect);
            } catch (Exception ex) {
                LogWrapper.logException(sLogTag, "getWindowVisibleDisplayFrame() method failed.", ex);
                return;
            }

            mIsKeyboardShown = ViewUtils.isSoftKeyboardShown(displayMetrics, mVisibleWindowRect);
            long currentTimestamp = System.currentTimeMillis();

            if (mIsKeyboardShown == true) {
                mLastKeyboardShownTimestamp = currentTimestamp;

                int keyboardHeight = mVisibleWindowRect.bottom;

                if (shouldAddKeyboardRectVerticalAddition) {
                    keyboardHeight -= getKeyboardRectVerticalAdditionPx();
                }

                keyboardHeight = Math.max(0, keyboardHeight);

                mKeyboardRect.set(0, keyboardHeight, displayMetrics.widthPixels, displayMetrics.heightPixels);

                if (mKeyboardRectInfos.size() != 0 && mKeyboardRect.equals(
                        mKeyboardRectInfos.get(mKeyboardRectInfos.size() - 1).Coordinates)) {
                    return;
                }

                mKeyboardRectInfos.add(new CoordinatesInfo<>(new Rect(mKeyboardRect), currentTimestamp));
            }
        }
    }

    /**
     * Outside multi-window mode the addition is always applied. In multi-window mode it is skipped
     * only when the last state of one root view maps to MultiWindowState.Top, and any missing data
     * falls back to true.
     */
    private boolean shouldAddKeyboardRectVerticalAddition() {
        if (JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider().isInMultiWindowMode() == false) {
            return true;
        }

        // The last decor view state tells whether the window is at the top in multi-window mode.
        Collection<ViewStatesContainer> decorViews;
        synchronized (mSyncObject) {
            decorViews = mDecorViewToInfoMap.values();
        }

        if (decorViews.size() == 0) {
            return true;
        }

        // Only the first entry in the weak map's iteration order is examined, and that order is
        // not tied to insertion.
        ViewStatesContainer decorViewInfo = decorViews.iterator().next();
        if (decorViewInfo == null || decorViewInfo.States.size() == 0) {
            return true;
        }

        ViewState lastViewState = decorViewInfo.States.get(decorViewInfo.States.size() - 1);
        if (lastViewState == null || lastViewState.Coordinates == null) {
            return true;
        }

        MultiWindowState multiWindowState = MultiWindowState.get(lastViewState.Coordinates);
        return multiWindowState != MultiWindowState.Top;
    }

    /**
     * Subscribes to offset changes of an AppBarLayout that is a child of the parent of the given
     * NestedScrollView or of the parent of one of its ancestors.
     *
     * @param currentView is a ViewGroup view.
     * @return the AppBarLayout found, or null.
     */
    private View addSpecialNestedScrollViewListener(View currentView) {
        // Starting at the NestedScrollView, it scans the direct children of each successive
        // parent. The first AppBarLayout found gets the shared offset listener, removed first to
        // avoid duplicates, and is returned.
        if (currentView instanceof NestedScrollView) {
            while (true) {
                ViewParent currentParent = currentView.getParent();
                if (currentParent instanceof View == false) {
                    break;
                }

                ViewGroup currentViewGroup = (ViewGroup) currentParent;
                for (int i = 0; i < currentViewGroup.getChildCount(); i++) {
                    View currentViewInGroup = currentViewGroup.getChildAt(i);
                    if (currentViewInGroup instanceof AppBarLayout) {
                        AppBarLayout appBarLayout = (AppBarLayout) currentViewInGroup;
                        appBarLayout.removeOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) mOffsetChangedListener);
                        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) mOffsetChangedListener);

                        return appBarLayout;
                    }
                }

                currentView = (View) currentParent;
            }
        }

        return null;
    }

    /**
     * Runs after the non-dialog-only close callback. It records a state for every shown view and
     * also for hidden views inside dialogs, and refreshes LastShownTimestamp only for shown ones.
     */
    private void updateViewsStates() {
        long timestamp = System.currentTimeMillis();
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> entry : mViewToInfoMap.entrySet()) {
                View view = entry.getKey();
                boolean isShown = view.isShown();
                if (isShown == false && entry.getValue().isInDialog(view) == false) {
                    continue;
                }

                if (isShown) {
                    entry.getValue().LastShownTimestamp = timestamp;
                }

                addViewState(view, entry.getValue());
            }
        }
    }

    /**
     * Offset callbacks are posted to the UI thread. There the owning scroll container is found,
     * and new states are recorded for it and its secure views only when the offset moved by at
     * least the 2 dp threshold. At density 3.0 that is 6 px, so a change from -4 to -8 is ignored.
     */
    private void initializeOffsetChangedListener() {
        mOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mSyncObject) {
                            View scrollView = getScrollView(appBarLayout);
                            if (scrollView != null) {
                                ScrollViewInfo scrollViewInfo = mScrollViewToInfoMap.get(scrollView);
                                // The container came from the same map under the same lock, so its
                                // info is present. A null last offset means the first callback
                                // always records.
                                if (scrollViewInfo.LastAppBarLayoutOffset == null ||
                                        Math.abs(scrollViewInfo.LastAppBarLayoutOffset - verticalOffset) >= getMinComponentDifferencePx()) {
                                    scrollViewInfo.LastAppBarLayoutOffset = verticalOffset;
                                    addViewState(scrollView, scrollViewInfo);

                                    for (Map.Entry<View, ViewInfo> entry : mViewToInfoMap.entrySet()) {
                                        if (entry.getValue().getScrollContainer() == scrollView) {
                                            addViewState(entry.getKey(), entry.getValue());
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    @Nullable
    private View getScrollView(View appBarLayout) {
        for (Map.Entry<View, ScrollViewInfo> entry : mScrollViewToInfoMap.entrySet()) {
            if (entry.getValue().getAppBarLayout() == appBarLayout) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Builds a screen-space rect from the view's location and size. A view at (40,200) with size
     * 300 by 80 gives (40,200,340,280).
     */
    private Rect getRect(View view) {
        int x, y;
        synchronized (mLocation) {
            view.getLocationOnScreen(mLocation);
            x = mLocation[0];
            y = mLocation[1];
        }

        return new Rect(x, y, x + view.getWidth(), y + view.getHeight());
    }

    @Nullable
    private Context getContext(View view) {
        // The application context is preferred, and the view's own context is used only when no
        // application is available.
        Context application = JalvibexEnvironment.getInstance().getApplication();
        return application == null ? view.getContext() : application;
    }

    /**
     * Measures the view outside mSyncObject and ignores empty or line-shaped rects. Under the lock
     * it prunes old states and appends a new state, with the current orientation, only if it
     * differs from the last one. A null container is logged and ignored.
     */
    private void addViewState(View view, ViewStatesContainer viewInfo) {
        long timestamp = System.currentTimeMillis();

        int x, y;
        synchronized (mLocation) {
            view.getLocationOnScreen(mLocation);
            x = mLocation[0];
            y = mLocation[1];
        }

        Rect currentViewRect = new Rect(x, y, x + view.getWidth(), y + view.getHeight());
        if (RectangleUtils.isLine(currentViewRect)) {
            // Empty or line-shaped rects are not stored.
            return;
        }

        synchronized (mSyncObject) {
            if (viewInfo == null) {
                LogWrapper.warn(sLogTag, "viewToInfoMap doesn't contain view");
                return;
            }

            HasTimestamp.Util.removeOldValues(viewInfo.States, KEEP_VIEW_POSITION_TIME_MS);

            Context context = getContext(view);
            if (context == null) {
                return;
            }

            int displayOrientation = JalvibexEnvironment.getInstance().
                    getDeviceInfoProvider().getScreenOrientation(context);

            // Consecutive identical rects are stored once, so a still view does not grow its
            // history.
            if (viewInfo.States.size() == 0 || viewInfo.States.get(viewInfo.States.size() - 1).Coordinates.equals(currentViewRect) == false) {
                viewInfo.States.add(new ViewState(timestamp, currentViewRect, displayOrientation));
            }
        }
    }

    private int getMinComponentDifferencePx() {
        if (mMinComponentDifferencePx == null) {
            initializePxValues(JalvibexEnvironment.getInstance().getApplication());
        }

        return mMinComponentDifferencePx;
    }

    private int getKeyboardRectVerticalAdditionPx() {
        if (mKeyboardRectVerticalAdditionPx == null) {
            initializePxValues(JalvibexEnvironment.getInstance().getApplication());
        }

        return mKeyboardRectVerticalAdditionPx;
    }

    /**
     * Both thresholds scale with density. At density 2.75 the minimum difference is round(5.5) = 6
     * px and the keyboard addition is round(233.75) = 234 px.
     */
    private void initializePxValues(Context context) {
        if (context != null) {
            DisplayMetrics displayMetrics = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getDisplayMetrics(context);

            final int MIN_COMPONENT_DIFFERENCE_DP = 2;
            this.mMinComponentDifferencePx = Math.round(displayMetrics.density * MIN_COMPONENT_DIFFERENCE_DP);

            mKeyboardRectVerticalAdditionPx = Math.round(displayMetrics.density * KEYBOARD_RECT_VERTICAL_ADDITION_DP);
        }
    }

    /**
     * Always installs a fresh container for the root view, replacing any earlier one, with one
     * initial state if it is already laid out and a context exists.
     */
    private void addDecorView(View decorView) {
        ViewStatesContainer statesContainer = new ViewStatesContainer();
        mDecorViewToInfoMap.put(decorView, statesContainer);
        if (decorView.isLaidOut()) {
            Context context = getContext(decorView);
            if (context != null) {
                int displayOrientation = JalvibexEnvironment.getInstance().
                        getDeviceInfoProvider().getScreenOrientation(context);

                statesContainer.States.add(new ViewState(System.currentTimeMillis(), getRect(decorView), displayOrientation));
            }
        }
    }

    /**
     * Dialog views ignore the given start and use end minus 1300 ms. Other views record the
     * current time whenever multi-window mode is active, and if that was less than 1000 ms ago
     * they use end minus 1000 ms. For example, an end of 5000 gives a start of 4000.
     */
    private long getStartTimestamp(View view, ViewInfo viewInfo, long startTimestamp, long endTimestamp) {
        if (viewInfo.isInDialog(view)) {
            startTimestamp = endTimestamp - DIALOG_CHECK_PERIOD_MS;
        } else {
            long currentMillis = System.currentTimeMillis();
            if (JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider().isInMultiWindowMode()) {
                setLastWasInMultiWindowMode(currentMillis);
            }

            if ((currentMillis - getLastWasInMultiWindowMode()) < MULTI_WINDOW_CHECK_PERIOD_MS) {
                startTimestamp = endTimestamp - MULTI_WINDOW_CHECK_PERIOD_MS;
            }
        }
        return startTimestamp;
    }

    private int getMaxComponentDifference(int currentScrollX, int currentScrollY, int savedScrollX, int savedScrollY) {
        // Largest per-axis distance. Scroll (0,120) against a saved (0,100) gives 20.
        return Math.max(Math.abs(currentScrollX - savedScrollX), Math.abs(currentScrollY - savedScrollY));
    }

    /**
     * Refreshes keyboard detection for sized EditTexts and records the view's state at once and
     * again in a posted runnable, so the position after the layout pass completes is captured too.
     * Both points stamp mOnLayoutCalledTimestamp, and in multi-window mode the root view's state
     * is refreshed as well.
     */
    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (v instanceof EditText && right != 0 && bottom != 0) {
                updateIsKeyboardShown(v);
            }

            mOnLayoutCalledTimestamp = System.currentTimeMillis();
            // The lookup yields null for a view that was removed, and addViewState then only logs
            // a warning.
            addViewState(v, mViewToInfoMap.get(v));

            final View view = v;
            ThreadUtils.postToUiThread(new Runnable() {
                @Override public void run() {
                    mOnLayoutCalledTimestamp = System.currentTimeMillis();
                    addViewState(view, mViewToInfoMap.get(view));
                }
            });

            updateDecorViewStateForView(v);
        }
    };

    /**
     * Does nothing outside multi-window mode. It resolves the root view and its container under
     * the lock and records the new state afterwards, since addViewState takes the lock itself.
     */
    private void updateDecorViewStateForView(View view) {
        ActivityLifecycleInfoProvider provider = JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider();
        if (provider == null || provider.isInMultiWindowMode() == false) {
            return;
        }

        View decorView;
        ViewStatesContainer decorViewInfo;
        synchronized (mSyncObject) {
            ViewInfo viewInfo = mViewToInfoMap.get(view);
            if (viewInfo == null) {
                return;
            }

            decorView = viewInfo.getDecorView();
            if (decorView == null) {
                return;
            }

            decorViewInfo = mDecorViewToInfoMap.get(decorView);
            if (decorViewInfo == null) {
                return;
            }
        }

        addViewState(decorView, decorViewInfo);
    }

    /**
     * The state is recorded in a posted runnable so it reflects the container after the current
     * layout pass. An unregistered container is only logged.
     */
    private final View.OnLayoutChangeListener mScrollViewLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ThreadUtils.postToUiThread(new Runnable() {
                @Override public void run() {
                    synchronized (mSyncObject) {
                        if (mScrollViewToInfoMap.get(view) == null) {
                            LogWrapper.warn(sLogTag, "Didn't find scroll view in mScrollViewToInfoMap map in mScrollViewLayoutChangeListener.");
                        } else {
                            addViewState(view, mScrollViewToInfoMap.get(view));
                        }
                    }
                }
            });
        }
    };

    /**
     * One listener is shared by all view trees. A tracked view losing focus gets a
     * LostFocusTimestamp, and gaining focus clears it. Views with handling type None are ignored.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener mGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldView, View newView) {
            long timestamp = System.currentTimeMillis();
            synchronized (mSyncObject) {
                for (Map.Entry<View, ViewInfo> entry : mViewToInfoMap.entrySet()) {
                    if (entry.getValue().FocusedStateHandlingType == FocusedStateHandlingType.None) {
                        continue;
                    }

                    if (entry.getKey() == oldView) {
                        entry.getValue().LostFocusTimestamp = timestamp;
                        entry.getValue().HasFocus = false;
                    } else if (entry.getKey() == newView) {
                        entry.getValue().LostFocusTimestamp = null;
                        entry.getValue().HasFocus = true;
                    }

                }
            }
        }
    };

    /**
     * Fires for scrolls in any tree holding a secure view. A container counts as changed when its
     * scroll moved at least the threshold from its saved position, and then every secure view
     * inside it records a new state. The saved position only updates on a counted change, so small
     * steps add up: with a 6 px threshold, 100 to 104 is ignored, but a later 107 is counted.
     */
    private final ViewTreeObserver.OnScrollChangedListener mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mChangedScrollViews.clear();

            synchronized (mSyncObject) {
                for (Map.Entry<View, ScrollViewInfo> entry : mScrollViewToInfoMap.entrySet()) {
                    Point savedScrollPosition = entry.getValue().LastScrollPosition;
                    View scrollView = entry.getKey();
                    if (savedScrollPosition == null || getMaxComponentDifference(
                            scrollView.getScrollX(),
                            scrollView.getScrollY(),
                            savedScrollPosition.x,
                            savedScrollPosition.y) >= getMinComponentDifferencePx()) {

                        if (savedScrollPosition == null) {
                            savedScrollPosition = new Point();
                            entry.getValue().LastScrollPosition = savedScrollPosition;
                        }

                        savedScrollPosition.x = scrollView.getScrollX();
                        savedScrollPosition.y = scrollView.getScrollY();
                        mChangedScrollViews.add(scrollView);
                    }
                }

                for (Map.Entry<View, ViewInfo> entry : mViewToInfoMap.entrySet()) {
                    View scrollContainer = entry.getValue().getScrollContainer();
                    if (scrollContainer != null && mChangedScrollViews.contains(scrollContainer)) {
                        addViewState(entry.getKey(), entry.getValue());
                    }
                }
            }

            mChangedScrollViews.clear();
        }
    };

    /**
     * Bridges the dialog-close event from JalvibexState to updateViewsStates.
     */
    private final NotOnlyDialogClosedListener mNotOnlyDialogClosedHandler = new NotOnlyDialogClosedListener() {
        @Override
        public void onNotOnlyDialogClosed() {
            updateViewsStates();
        }
    };
}
