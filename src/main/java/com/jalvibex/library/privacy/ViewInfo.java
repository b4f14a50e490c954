/*
 * Per-view record used for masking. It holds the view-state timeline, focus tracking with the time
 * focus was lost, and the last shown time. It also keeps weak references to the scroll container
 * and decor view, and a cached guess of whether the view sits in a separate window.
 */
package com.jalvibex.library.privacy;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

class ViewInfo extends ViewStatesContainer {
    /**
     * Weak references keep this record from holding views alive; the getters return null once a
     * view is collected.
     */
    private final WeakReference<View>       mScrollContainer;
    private final WeakReference<View>       mDecorView;

    FocusedStateHandlingType                FocusedStateHandlingType;

    Boolean                                 HasFocus;
    Long                                    LostFocusTimestamp;
    long                                    LastShownTimestamp;

    private Boolean                         mIsInDialog;

    public ViewInfo(View scrollContainer, View decorView) {
        mScrollContainer = scrollContainer == null ? null : new WeakReference<>(scrollContainer);
        mDecorView = decorView == null ? null : new WeakReference<>(decorView);
    }

    public View getScrollContainer() {
        return mScrollContainer == null ? null : mScrollContainer.get();
    }

    public View getDecorView() {
        return mDecorView == null ? null : mDecorView.get();
    }

    /**
     * HasFocus must be set before this call, as it is unboxed. Example: focus lost at 500 gives
     * true for time 400 and false for time 600.
     */
    public boolean wasFocusedAfterTimestamp(long time) {
        return  HasFocus ||
                LostFocusTimestamp != null && LostFocusTimestamp >= time;
    }

    // NOTE: this is not an exact detection. The root window type is checked: if it's
    // WindowManager.LayoutParams.TYPE_APPLICATION then the view is considered to be on a dialog
    // or another separate window, otherwise it's on the original window.
    // The result is cached after the first successful detection.
    public boolean isInDialog(View view) {
        // When the root view or its window params are missing, false is returned without caching,
        // so detection is retried on the next call. After the first success, the view argument is
        // ignored.
        if (mIsInDialog == null) {
            View rootView = view.getRootView();
            if (rootView == null) {
                return false;
            }

            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            if (!(params instanceof WindowManager.LayoutParams)) {
                return false;
            }

            mIsInDialog = ((WindowManager.LayoutParams)params).type == WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        return mIsInDialog;
    }
}
