package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.jalvibex.library.events.touches.TouchesReflectionHelper;

import java.util.List;

public class ViewUtils {
    public static final View.OnClickListener sEmptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private ViewUtils() {}

    /**
     * Not null, not finishing and not destroyed.
     */
    public static boolean canBeUsed(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static int dipsToPixels(Context context, float dips) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()));
    }

    /**
     * The keyboard counts as shown when the visible frame is more than 10% shorter than the display.
     */
    public static boolean isSoftKeyboardShown(DisplayMetrics displayMetrics, Rect visibleFrame) {
        return displayMetrics.heightPixels - visibleFrame.height() > 0.10f * displayMetrics.heightPixels;
    }

    /**
     * Whether one of the app's windows has focus. When the windows can't be read, the app is taken
     * to have it.
     */
    public static boolean hasAppWindowFocus(Context context) {
        try {
            Object global = TouchesReflectionHelper.getGlobalField().get(context.getSystemService(Context.WINDOW_SERVICE));
            List<?> views = global == null ? null : TouchesReflectionHelper.getViews(global);
            if (views == null) {
                return true;
            }
            for (Object view : views) {
                if (view instanceof View && ((View) view).hasWindowFocus()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
