/*
 * Pages through photos and can also build a row of thumbnails. The slider and its listener share
 * the thumbs array, which showThumb fills and the page listener passes on. Call setActivity,
 * setMaxSliderThumb and setOnMGSliderListener before showThumb, because showThumb uses all three.
 * Each page change reports the page to the listener twice: once with the thumbnails, so it can
 * mark one, and once on its own.
 */
package com.libraries.slider;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A pager of photos with an optional row of thumbnails, one per photo. The listener dresses the
 * thumbnails and is told when a page or a thumbnail is chosen.
 */
public class MGSlider extends ViewPager {
    private int maxSliderThumb;
    private Activity activity;
    /**
     * Stays null until showThumb runs, so page changes before then pass null thumbnails to the
     * listener.
     */
    private ImageView[] thumbs;
    private OnMGSliderListener listener;

    public MGSlider(Context context) {
        super(context);
        init();
    }

    public MGSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A missing listener silently drops page changes. The thumbnail code in showThumb,
                // by contrast, calls the listener without checking for null.
                if (listener != null) {
                    listener.onItemPageScrolled(MGSlider.this, thumbs, position);
                    listener.onItemMGSliderToView(MGSlider.this, position);
                }
            }
        });
    }

    public void setMaxSliderThumb(int maxSliderThumb) {
        this.maxSliderThumb = maxSliderThumb;
    }

    public void setOnMGSliderListener(OnMGSliderListener listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSlideAtIndex(int index) {
        setCurrentItem(index, true);
    }

    /** Makes the thumbnail row and hands it to the listener, which places it. */
    public void showThumb() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each call builds a new row and a new array, and the array replaces the one that the page
        // listener reports.
        thumbs = new ImageView[maxSliderThumb];
        for (int i = 0; i < maxSliderThumb; i++) {
            // The loop index is copied into a final local so that each click listener keeps its
            // own position.
            final int index = i;
            final ImageView thumb = new ImageView(activity);
            thumbs[i] = thumb;
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemThumbSelected(MGSlider.this, thumbs, thumb, index);
                }
            });
            listener.onItemThumbCreated(this, thumb, i);
            row.addView(thumb);
        }
        listener.onAllItemThumbCreated(this, row);
        if (maxSliderThumb > 0) {
            // Marks the thumbnail for the current page, clamped to the last thumbnail. For
            // example, page 7 with 5 thumbnails gives min(7, 4), which is 4.
            listener.onItemPageScrolled(this, thumbs, Math.min(getCurrentItem(), maxSliderThumb - 1));
        }
    }

    public interface OnMGSliderListener {
        void onItemPageScrolled(MGSlider slider, ImageView[] thumbs, int position);

        void onItemMGSliderToView(MGSlider slider, int position);

        void onAllItemThumbCreated(MGSlider slider, LinearLayout thumbRow);

        void onItemThumbCreated(MGSlider slider, ImageView thumb, int position);

        void onItemMGSliderViewClick(AdapterView<?> adapter, View view, int position, long id);

        void onItemThumbSelected(MGSlider slider, ImageView[] thumbs, ImageView selected, int position);
    }
}
