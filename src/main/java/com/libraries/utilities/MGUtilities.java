/*
 * Adds or removes a "no result" banner on top of an activity's content frame. Both methods find
 * the banner by its tag, so show never stacks a second banner and hide is harmless when there is
 * none.
 */
package com.libraries.utilities;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallevik.util.R;

public class MGUtilities {
    /**
     * Tag that marks the banner so that both methods can find it.
     */
    private static final String NOTIFIER = "MGUtilities.notifier";

    /** Shows the "no result" banner over the screen, offsetY pixels from its top, once. */
    public static void showNotifier(Activity activity, int offsetY) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content.findViewWithTag(NOTIFIER) != null) {
            return;
        }
        TextView notifier = new TextView(activity);
        notifier.setTag(NOTIFIER);
        notifier.setText(R.string.no_result);
        notifier.setGravity(Gravity.CENTER);
        notifier.setTextColor(activity.getResources().getColor(R.color.notifier_text_color));
        notifier.setBackgroundColor(activity.getResources().getColor(R.color.notifier_bg_color));
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.notifier_padding);
        notifier.setPadding(padding, padding, padding, padding);
        // Full width and as tall as its text, pinned to the top. For example, an offsetY of 120
        // places the banner 120 px below the content top.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        params.topMargin = offsetY;
        content.addView(notifier, params);
    }

    public static void hideNotifier(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View notifier = content.findViewWithTag(NOTIFIER);
        // When no banner is shown, nothing happens.
        if (notifier != null) {
            content.removeView(notifier);
        }
    }
}
