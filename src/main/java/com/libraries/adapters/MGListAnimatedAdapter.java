/*
 * Builds a fixed number of rows from one layout, with the listener filling each row. Every
 * position fades in the first time it is drawn. The count is set in the constructor and never
 * changes, and getItem returns the position itself, so the listener supplies all row content from
 * its own data. The set of positions already shown lives as long as the adapter.
 */
package com.libraries.adapters;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;

/**
 * Shows a number of rows of one layout, each fading in the first time it appears; the listener
 * fills each row.
 */
public class MGListAnimatedAdapter extends BaseAdapter {
    private static final long FADE_IN_MILLIS = 300;
    private final Activity activity;
    private final int count;
    private final int rowLayout;
    /**
     * Holds the positions that have already faded in. It is keyed by position, not by view, so a
     * recycled view that is given a new position still fades in.
     */
    private final SparseBooleanArray shown = new SparseBooleanArray();
    private OnMGListAnimatedAdapter listener;

    public MGListAnimatedAdapter(Activity activity, int count, int rowLayout) {
        this.activity = activity;
        this.count = count;
        this.rowLayout = rowLayout;
    }

    public void setOnMGListAnimatedAdapter(OnMGListAnimatedAdapter listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as it is, so the listener must overwrite every field it
        // set for an earlier position.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(rowLayout, parent, false);
        if (listener != null) {
            listener.OnMGListAnimatedAdapterCreated(this, view, position, parent);
        }
        // The fade runs only on a position's first display. For example, rows 0 to 5 fade in when
        // the list opens, but row 2 shown again after scrolling does not.
        if (!shown.get(position)) {
            shown.put(position, true);
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_IN_MILLIS);
            view.startAnimation(fadeIn);
        }
        return view;
    }

    public interface OnMGListAnimatedAdapter {
        void OnMGListAnimatedAdapterCreated(MGListAnimatedAdapter adapter, View view, int position, ViewGroup parent);
    }
}
