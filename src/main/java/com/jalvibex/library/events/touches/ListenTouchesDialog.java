/*
 * Lays a translucent dialog over an activity, catches every touch in dispatchTouchEvent, passes it
 * to an optional listener and then re-dispatches it to a window underneath. Candidate windows come
 * from the root view list read through TouchesReflectionHelper and are scanned from the top down.
 * The focused window wins; otherwise the first non-base-application window wins if the touch falls
 * inside it or it received the gesture's down. Coordinates are shifted from this dialog's content
 * location to the target's screen location, using a cached location, a shared Matrix and location
 * arrays that are reused on every call.
 */
package com.jalvibex.library.events.touches;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.util.LogWrapper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Every touch is consumed in dispatchTouchEvent, and the same MotionEvent object, shifted in
 * place, is sent on to another window.
 */
public class ListenTouchesDialog extends Dialog {

    private final static String sLogTag = ListenTouchesDialog.class.getSimpleName();

    private View.OnTouchListener mOnTouchListener;
    private final View mContentView;
    /**
     * Reentrancy guard, set while a touch is being handled so that a nested dispatchTouchEvent
     * call returns false instead of forwarding again.
     */
    private boolean mIsDispatchingTouchEvent;
    /**
     * Cached screen location of mContentView; it is valid only while mIsLocationInitialized is
     * true, and every layout change clears that flag.
     */
    private final int[] mLocationOnScreen = new int[2];
    /**
     * Scratch matrix for transformAndDispatch, which translates it and then translates it back, so
     * each dispatch starts from the identity.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch buffer for the candidate root view's screen location, overwritten for each window
     * examined.
     */
    private final int[] mRootViewLocation = new int[2];
    /**
     * Reused buffer for this dialog's visible display frame, whose top is taken as the status bar
     * height.
     */
    private final Rect mVisibleWindowRect = new Rect();
    /**
     * Maps a pointer id to the root view that received its single-pointer down, so later events of
     * that gesture go there even outside its bounds; weak references let closed windows be
     * collected.
     */
    private final SparseArray<WeakReference<View>> mTouchIdToViewMap = new SparseArray<WeakReference<View>>();
    private ListenTouchesInfoProvider mInfoProvider;
    private boolean mIsLocationInitialized;

    public ListenTouchesDialog(Activity activity, ListenTouchesInfoProvider infoProvider) {
        // Theme_Translucent keeps the activity visible behind the overlay.
        super(activity, android.R.style.Theme_Translucent);

        mInfoProvider = infoProvider;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Copies the activity's fullscreen flags so the overlay is laid out over the same area as
        // the activity.
        hideStatusBarIfNecessary(activity);

        // rotationAnimation exists from API 18; copying it makes this window rotate with the
        // activity's animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WindowManager.LayoutParams newAttrs = getWindow().getAttributes();
            newAttrs.rotationAnimation = activity.getWindow().getAttributes().rotationAnimation;
            getWindow().setAttributes(newAttrs);
        }

        setContentView(R.layout.jalvibex_listen_touches_dialog);

        mContentView = findViewById(R.id.contentView);

        // The cached location must be reinitialized when the content view's layout changes.
        mContentView.addOnLayoutChangeListener(mLayoutChangeListener);

        // Keeps the soft keyboard hidden while this overlay has focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * A layout change may move the content view, so the cached location is dropped and re-read
     * lazily by getLocationOnScreen.
     */
    private View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            mIsLocationInitialized = false;
        }
    };

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    /**
     * Returns the shared cached array, not a copy, so callers must not write to it; the first call
     * after a layout change re-queries the view.
     */
    public int[] getLocationOnScreen() {
        if (!mIsLocationInitialized) {
            mContentView.getLocationOnScreen(mLocationOnScreen);
            mIsLocationInitialized = true;
        }

        return mLocationOnScreen;
    }

    /**
     * We use dispatchTouchEvent to intercept touches, not onTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consumed = false;

        /**
         * Sometimes, a call to this method may cause repeated call of it.
         * Let's ignore this situation.
         */
        if (!mIsDispatchingTouchEvent) {
            mIsDispatchingTouchEvent = true;

            if (mOnTouchListener != null) {
                // The listener runs before notifyTargetView, which changes the event's coordinates
                // in place, so the listener sees them unshifted.
                mOnTouchListener.onTouch(mContentView, event);
            }

            notifyTargetView(event);

            mIsDispatchingTouchEvent = false;

            // True even when no target window was found, so this dialog's own views never receive
            // the touch.
            consumed = true;
        }

        return consumed;
    }

    private void hideStatusBarIfNecessary(Activity activity) {
        // SYSTEM_UI_FLAG_FULLSCREEN is only checked on API 16 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        if ((activity.getWindow().getAttributes() != null) && ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)) {
            // ORs the flag into the dialog's attributes object in place without calling
            // setAttributes.
            getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
    }

    /**
     * Returns whether some window received the event. Any exception from reflection or dispatch is
     * logged and counts as not found.
     */
    private boolean notifyTargetView(MotionEvent event) {
        boolean isViewFound = false;

        WindowManager windowManager = getWindow().getWindowManager();
        try {
            final Object global = TouchesReflectionHelper.getGlobalField().get(windowManager);
            if (global != null) {
                final List<?> rootViews = TouchesReflectionHelper.getViews(global);

                // With fewer than two root views the event is not forwarded.
                if (rootViews != null && rootViews.size() >= 2) {
                    final boolean isMultipleTouch = event.getPointerCount() != 1;

                    View decorView = getWindow().getDecorView();

                    int rootViewsSize = rootViews.size();
                    // Start from the one on top.
                    for (int i = rootViewsSize - 1; i >= 0; i--) {
                        View rootView = (View) rootViews.get(i);

                        if (rootView != null && rootView != decorView) {
                            // A stored target is looked up only for single-pointer events;
                            // multi-pointer events are routed by bounds alone.
                            final View targetViewToNotify = isMultipleTouch ? null : getViewFromMap(event.getPointerId(0));

                            /**
                             * If the view on top has focus, dispatch the event to it.
                             */
                            if (rootView.hasWindowFocus()) {
                                getViewLocationOnScreen(rootView, mRootViewLocation);

                                // A focused window gets the event with no bounds check, and the
                                // pointer map is left unchanged.
                                transformAndDispatch(rootView, mRootViewLocation, event);
                                isViewFound = true;

                                break;
                            }

                            if (rootView.getLayoutParams() instanceof WindowManager.LayoutParams) {
                                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) rootView.getLayoutParams();

                                // Base-application windows are reached only through the focus
                                // branch above; only other window types are hit-tested here.
                                if (layoutParams.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                                    if (rootView.getContext() instanceof ContextThemeWrapper
                                            && ((ContextThemeWrapper) rootView.getContext()).getBaseContext() instanceof Activity) {
                                        Activity activity = (Activity)((ContextThemeWrapper) rootView.getContext()).getBaseContext();

                                        /**
                                         * We should not handle this view itself. This view is the dialog we just created for handling touches.
                                         */
                                        if (rootView == mInfoProvider.getListenTouchesDialogView(activity)) {
                                            continue;
                                        }
                                    }

                                    getViewLocationOnScreen(rootView, mRootViewLocation);

                                    // Example: if a down landed in a popup and was stored, a move
                                    // with the same pointer id outside the popup still goes to it.
                                    if (targetViewToNotify == rootView || isTouchInsideView(rootView, mRootViewLocation, event)) {
                                        int action = event.getActionMasked();

                                        // A single-pointer down starts a new gesture, so the map
                                        // is cleared and then holds only this pointer's view; a
                                        // single-pointer up removes the entry.
                                        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && !isMultipleTouch) {
                                            mTouchIdToViewMap.clear();

                                            mTouchIdToViewMap.put(event.getPointerId(0), new WeakReference<View>(rootView));
                                        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && !isMultipleTouch) {
                                            mTouchIdToViewMap.remove(event.getPointerId(0));
                                        }

                                        isViewFound = true;

                                        transformAndDispatch(rootView, mRootViewLocation, event);

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogWrapper.logException(sLogTag, "Failed to dispatch touch event", ex);
        }

        return isViewFound;
    }

    /**
     * Null when the pointer has no stored view or that view has been collected.
     */
    private View getViewFromMap(int id) {
        WeakReference<View> viewRef = mTouchIdToViewMap.get(id);
        return viewRef == null ? null : viewRef.get();
    }

    /**
     * Inclusive-edge test: the event coordinates plus the content view's screen location are
     * compared with the rectangle running from viewLocation to viewLocation plus the view's width
     * and height.
     */
    private boolean isTouchInsideView(View view, int[] viewLocation, MotionEvent event) {
        int[] windowLocation = getLocationOnScreen();

        PointF pointCurrent = new PointF(event.getX() + windowLocation[0], event.getY() + windowLocation[1]);

        if (pointCurrent.x >= viewLocation[0]
                && pointCurrent.y >= viewLocation[1]
                && pointCurrent.x <= viewLocation[0] + view.getWidth()
                && pointCurrent.y <= viewLocation[1] + view.getHeight()) {
            return true;
        }

        return false;
    }

    /**
     * Shifts the event by windowLocation minus viewLocation. Example: content at (0,60) and view
     * at (100,400) give an offset of (-100,-340), so a touch at (150,380) becomes (50,40). The
     * last two translations undo the first two, returning mMatrix to identity.
     */
    private void transformAndDispatch(View view, int[] viewLocation, MotionEvent event) {
        int[] windowLocation = getLocationOnScreen();

        mMatrix.postTranslate(windowLocation[0], windowLocation[1]);
        mMatrix.postTranslate(-viewLocation[0], -viewLocation[1]);
        event.transform(mMatrix);
        mMatrix.postTranslate(-windowLocation[0], -windowLocation[1]);
        mMatrix.postTranslate(viewLocation[0], viewLocation[1]);

        view.dispatchTouchEvent(event);
    }

    private void getViewLocationOnScreen(View rootView, int[] location) {
        // The computed position is preferred, and the view's own getLocationOnScreen is the
        // fallback.
        if (!getViewLocationOnScreenFromViewRootImpl(rootView, location)) {
            rootView.getLocationOnScreen(location);
        }
    }

    /**
     * Estimates y for TYPE_APPLICATION windows that are vertically centred or bottom-aligned, in
     * portrait, shorter than the display and with the keyboard hidden. It returns false in every
     * other case. location[0] always comes from getLocationOnScreen.
     */
    private boolean getViewLocationOnScreenFromViewRootImpl(View rootView, int[] location) {
        if (rootView.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) rootView.getLayoutParams();

            int gravity = layoutParams.gravity;
            int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

            boolean isVerticalCenterGravity = verticalGravity == Gravity.CENTER_VERTICAL;
            boolean isVerticalBottomGravity = verticalGravity == Gravity.BOTTOM;

            if ((isVerticalCenterGravity || isVerticalBottomGravity) && layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                DisplayMetrics displayMetrics = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getDisplayMetrics(getContext());

                // TODO: We should also consider case when view width is less than display width.
                boolean isPortrait = displayMetrics.widthPixels <= displayMetrics.heightPixels;
                boolean isHeightLessThanScreen = rootView.getHeight() < displayMetrics.heightPixels;

                // TODO: Add detecting position is not standard on landscape
                if (isPortrait && isHeightLessThanScreen) {
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(mVisibleWindowRect);

                    // An open keyboard shrinks the visible frame, so the status bar height and
                    // usable area below would be wrong.
                    if (!isSoftKeyboardShown(displayMetrics, mVisibleWindowRect)) {
                        int statusBarHeight = getStatusBarHeight(mVisibleWindowRect);
                        int visibleViewHeight = rootView.getHeight();

                        if (visibleViewHeight < displayMetrics.heightPixels - statusBarHeight) {
                            rootView.getLocationOnScreen(location);

                            if (isVerticalCenterGravity) {
                                // Example: display height 1920, status bar 60, view height 600
                                // gives (1920 + 60 - 600) / 2 = 690, centring the view in the area
                                // below the status bar.
                                location[1] = (displayMetrics.heightPixels + statusBarHeight - visibleViewHeight) / 2;
                            } else if (isVerticalBottomGravity) {
                                // verticalMargin is a fraction of the usable height. With 0.1 and
                                // 1860 usable pixels the margin is 186, so y = max(60, 1920 - 600
                                // - 186) = 1134; the max keeps y at or below the status bar.
                                int verticalMargin = Math.round(layoutParams.verticalMargin * (displayMetrics.heightPixels - statusBarHeight));

                                location[1] = Math.max(statusBarHeight, displayMetrics.heightPixels - visibleViewHeight - verticalMargin);
                            }

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private boolean isSoftKeyboardShown(DisplayMetrics displayMetrics, Rect visibleWindowRect) {
        // The keyboard counts as shown when the visible frame is more than 10% shorter than the
        // display. With a height of 1920 the threshold is 192, so an 1860-pixel frame means hidden
        // and an 1100-pixel frame means shown.
        return displayMetrics.heightPixels - visibleWindowRect.height() > 0.10f * displayMetrics.heightPixels;
    }

    private int getStatusBarHeight(Rect visibleWindowRect) {
        // The top of the dialog's visible frame is the space taken above it by system bars.
        return visibleWindowRect.top;
    }
}
