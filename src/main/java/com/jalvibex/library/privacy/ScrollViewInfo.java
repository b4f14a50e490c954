/*
 * Per-scroll-container record: the inherited view-state timeline, the last scroll position and app
 * bar offset seen, and a weak reference to an app bar view.
 */
package com.jalvibex.library.privacy;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

class ScrollViewInfo extends ViewStatesContainer {
    Integer                 LastAppBarLayoutOffset;
    Point                   LastScrollPosition;
    private final WeakReference<View> AppBarLayout;

    ScrollViewInfo(WeakReference<View> appBarLayout) {
        AppBarLayout = appBarLayout;
    }

    /**
     * Returns null when no reference was given or the view has been collected.
     */
    View getAppBarLayout() {
        return AppBarLayout == null ? null : AppBarLayout.get();
    }
}
