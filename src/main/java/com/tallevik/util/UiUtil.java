package com.tallevik.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.libraries.utilities.MGUtilities;

import java.util.List;

/**
 * View helpers shared by the screens. The app's {@code util.UiUtil} extends this class, so each
 * member answers under both names.
 */
public class UiUtil {
    public static void showAlertView(Context context, int titleRes, int messageRes) {
        showAlertView(context, titleRes, messageRes, null);
    }

    /** An alert with one OK button, which calls onOk (when given) and closes it. */
    public static void showAlertView(Context context, int titleRes, int messageRes, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Gives the view a rounded background edged in the colour, borderDp thick. */
    public static void smartRoundedCorner(View view, int borderDp, int colorRes) {
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(view.getResources().getDimension(R.dimen.smart_corner_radius));
        background.setStroke(Math.round(borderDp * density), view.getResources().getColor(colorRes));
        view.setBackground(background);
    }

    /**
     * Lets a pull refresh only while the list shows its top, so pulling down inside a scrolled
     * list scrolls it instead.
     */
    public static AbsListView.OnScrollListener makeOnScrollListener(final SwipeRefreshLayout swipeRefreshLayout, final AbsListView listView) {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean atTop = firstVisibleItem == 0
                        && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
                swipeRefreshLayout.setEnabled(atTop);
            }
        };
    }

    /** Shows the "no result" banner when the list is empty, and takes it away when it is not. */
    public static void showIfNoResult(Activity activity, List<?> items) {
        if (items == null || items.isEmpty()) {
            MGUtilities.showNotifier(activity, 0);
        } else {
            MGUtilities.hideNotifier(activity);
        }
    }

    public static void setText(TextView textView, String text) {
        textView.setText(text == null ? "" : text);
    }

    /** Sets the text and shows the view with visibleIfText, or visibleIfEmpty when the text is blank. */
    public static void setText(TextView textView, String text, int visibleIfText, int visibleIfEmpty) {
        setText(textView, text);
        textView.setVisibility(isBlank(text) ? visibleIfEmpty : visibleIfText);
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /** Shows the text, or hides the view when it is blank. */
    public static void setupSmartUi(TextView textView, CharSequence text) {
        textView.setText(text);
        textView.setVisibility(isBlank(text) ? View.GONE : View.VISIBLE);
    }

    /** Shows the rating, or hides the bar when it is no positive number. */
    public static void setupSmartUi(RatingBar ratingBar, String rating) {
        float value = parseRating(rating);
        ratingBar.setRating(value);
        ratingBar.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
    }

    /** Shows the text in its layout, or hides the layout when the text is blank. */
    public static void setupSmartUi(View layout, TextView textView, String text) {
        textView.setText(text);
        layout.setVisibility(isBlank(text) ? View.GONE : View.VISIBLE);
    }

    /** Shows the rating in its layout, or hides the layout when it is no positive number. */
    public static void setupSmartUi(View layout, RatingBar ratingBar, String rating) {
        float value = parseRating(rating);
        ratingBar.setRating(value);
        layout.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
    }

    /** Blank: null, empty, only spaces, or the text "null" that String.valueOf gives for null. */
    protected static boolean isBlank(CharSequence text) {
        return text == null || TextUtils.getTrimmedLength(text) == 0 || "null".contentEquals(text);
    }

    private static float parseRating(String rating) {
        try {
            return isBlank(rating) ? 0f : Float.parseFloat(rating.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
