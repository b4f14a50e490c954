/*
 * A timestamped on-screen rectangle of a secure view, stored with the screen orientation at
 * capture plus clipping limits and multi-window offsets filled in during selection.
 * getActualViewStates keeps the states active in a time range that are non-empty and on screen. It
 * stamps limits from the root view onto each, adjusts for multi-window layout, and outputs only
 * those matching the current orientation. In a Bottom or Right multi-window layout it gives up on
 * rectangles and reports the whole screen.
 */
package com.jalvibex.library.privacy;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.util.NumberUtils;
import com.jalvibex.library.util.RectangleUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewState extends CoordinatesInfo<Rect> {
    /**
     * Pixels added above the rect in the Top multi-window layout; null in any other case.
     */
    public Integer      TopAddition;

    /**
     * Top and Left come from the upper-left corner in every mode. Bottom and Right are set only in
     * multi-window mode; null means no limit was given.
     */
    public Integer      LeftLimit;
    public Integer      RightLimit;
    public Integer      TopLimit;
    public Integer      BottomLimit;

    /**
     * True when the rect's left edge was moved to the root view's left in the Left multi-window
     * layout.
     */
    public boolean      HasLeftAddition;
    public final int    ScreenOrientation;

    public ViewState(long timestamp, Rect rect, int screenOrientation) {
        super(rect, timestamp);

        ScreenOrientation = screenOrientation;
    }

    @Override
    public long getTimestamp() {
        return Timestamp;
    }

    /**
     * Expects the timeline in ascending time order. It appends to actualViewStates without
     * clearing it, and it changes the selected ViewState objects in place. When WholeScreen is
     * returned, nothing has been appended.
     */
    public static SecureViewsAreaType getActualViewStates(List<ViewState> viewStatesTimeline,
                                                          Point upperLeftCorner,
                                                          Rect rootViewRect,
                                                          long startTimestamp,
                                                          long endTimestamp,
                                                          int screenOrientation,
                                                          List<ViewState> actualViewStates) {
        if (viewStatesTimeline.size() == 0) {
            return SecureViewsAreaType.None;
        }

        boolean multiWindow = JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider().isInMultiWindowMode();
        // get proper screen resolution corresponding current orientation: vertical/horizontal.
        DisplayMetrics dm = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getDisplayMetrics(JalvibexEnvironment.getInstance().getApplication());

        List<ViewState> filteredViews = new ArrayList<>();
        for (int i = 1; i < viewStatesTimeline.size(); ++i) {
            ViewState current = viewStatesTimeline.get(i - 1);
            ViewState next = viewStatesTimeline.get(i);
            // A pair is skipped when its active period misses the range, its rect is a point, or
            // the rect lies off screen.
            if (!NumberUtils.areIntersected(current.Timestamp, next.Timestamp, startTimestamp, endTimestamp) ||
                    RectangleUtils.isPoint(current.Coordinates) ||
                    !RectangleUtils.isOnScreen(dm, current.Coordinates)) {
                continue;
            }

            // Limits are written on the shared timeline objects, so each call overwrites those
            // from the previous one.
            setLimits(current, upperLeftCorner, rootViewRect, multiWindow);
            if (multiWindow) {
                SecureViewsAreaType areaType = updateStateInMultiWindowMode(current, rootViewRect, screenOrientation, dm);
                if (areaType == SecureViewsAreaType.WholeScreen) {
                    return SecureViewsAreaType.WholeScreen;
                }
            }

            filteredViews.add(current);
        }

        // The last entry skips the time check because it may still be active.
        ViewState last = viewStatesTimeline.get(viewStatesTimeline.size() - 1);
        if (!RectangleUtils.isPoint(last.Coordinates) &&
                RectangleUtils.isOnScreen(dm, last.Coordinates)) {
            setLimits(last, upperLeftCorner, rootViewRect, multiWindow);
            if (multiWindow) {
                SecureViewsAreaType areaType = updateStateInMultiWindowMode(last, rootViewRect, screenOrientation, dm);
                if (areaType == SecureViewsAreaType.WholeScreen) {
                    return SecureViewsAreaType.WholeScreen;
                }
            }

            filteredViews.add(last);
        }

        // Rects is returned even when no state passed the filters.
        addWithOrientation(filteredViews, actualViewStates, screenOrientation);
        return SecureViewsAreaType.Rects;
    }

    private static void setLimits(ViewState state, Point upperLeftCorner, Rect rootViewRect, boolean multiWindow) {
        state.TopLimit = upperLeftCorner == null ? null : upperLeftCorner.y;
        state.LeftLimit = upperLeftCorner == null ? null : upperLeftCorner.x;
        state.BottomLimit = rootViewRect == null || !multiWindow ? null : rootViewRect.bottom;
        state.RightLimit = rootViewRect == null || !multiWindow ? null : rootViewRect.right;
    }

    private static SecureViewsAreaType updateStateInMultiWindowMode(ViewState viewState, Rect rootViewRect, int screenOrientation,
                                                                    DisplayMetrics displayMetrics) {
        // height added on top in the Top multi-window state
        int height = ViewUtils.dipsToPixels(JalvibexEnvironment.getInstance().getApplication(), 45.0f);

        // Reset first so additions from an earlier call do not survive a layout change.
        viewState.TopAddition = null;
        viewState.HasLeftAddition = false;
        if (rootViewRect == null) {
            // no root view rect, so the rects are kept as they are
            return SecureViewsAreaType.Rects;
        }

        // In the Left layout the rect's own left edge is moved, which alters the Rect stored in
        // the timeline entry.
        MultiWindowState mwState = MultiWindowState.get(rootViewRect, screenOrientation, displayMetrics);
        switch (mwState) {
            case Top:
                viewState.TopAddition = height;
                break;
            case Left:
                viewState.Coordinates.left = rootViewRect.left;
                viewState.HasLeftAddition = true;
                break;
            case Bottom:
                return SecureViewsAreaType.WholeScreen;
            case Right:
                return SecureViewsAreaType.WholeScreen;
            default:
                break;
        }

        return SecureViewsAreaType.Rects;
    }

    /**
     * Finds the newest view in the current orientation, then copies the unbroken run of
     * same-orientation views going back from it, newest first. Example: orientations [P, L, L, P]
     * with current L skip index 3, add indices 2 and 1, and stop at index 0.
     */
    private static void addWithOrientation(List<ViewState> views, List<ViewState> actualViewStates, int screenOrientation) {
        // positioning the cursor to the last view in the current screenOrientation
        int pos = views.size() - 1;
        // The loop body is empty; it only moves pos.
        for (; pos >= 0 && views.get(pos).ScreenOrientation != screenOrientation; --pos) ;

        // adding only views in the current screenOrientation
        for (; pos >= 0 && views.get(pos).ScreenOrientation == screenOrientation; --pos) {
            actualViewStates.add(views.get(pos));
        }
    }
}
