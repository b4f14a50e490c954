package com.tallevik.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal row of tiles. Each tile carries a tag (its index, or the tag it was inserted with);
 * the listener dresses each tile as it is made and is told which one is tapped.
 */
public class TallevikHorozontalScrollView extends HorizontalScrollView {
    private final LinearLayout row;
    private ScrollerListener listener;

    public TallevikHorozontalScrollView(Context context) {
        this(context, null);
    }

    public TallevikHorozontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setOnScrollerListener(ScrollerListener listener) {
        this.listener = listener;
    }

    /** Replaces the row with count tiles of the layout, tagged 0 to count - 1. */
    public void createScroller(int count, int tileLayout) {
        row.removeAllViews();
        for (int i = 0; i < count; i++) {
            insertViewWithTag(tileLayout, i);
        }
        listener.onScrollerFinishCreated(this);
    }

    /** Adds a tile of the layout at the end of the row. */
    public void insertViewWithTag(int tileLayout, int tag) {
        final View tile = LayoutInflater.from(getContext()).inflate(tileLayout, row, false);
        final int index = row.getChildCount();
        tile.setTag(tag);
        tile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onScrollerSelected(tile, index);
            }
        });
        listener.onScrollerCreated(this, tile, index);
        row.addView(tile);
    }

    public interface ScrollerListener {
        void onScrollerSelected(View view, int index);

        void onScrollerCreated(TallevikHorozontalScrollView scroller, View view, int index);

        void onScrollerFinishCreated(TallevikHorozontalScrollView scroller);
    }
}
