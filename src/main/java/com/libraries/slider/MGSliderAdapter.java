/*
 * Supplies count pages to a ViewPager, all inflated from one layout. instantiateItem inflates a
 * page, lets the listener fill it, adds it to the container and returns the view as the page's
 * key. destroyItem takes that key and removes the view again.
 */
package com.libraries.slider;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of one layout for an {@link MGSlider}; the listener fills each page as it is made.
 */
public class MGSliderAdapter extends PagerAdapter {
    private final int layout;
    private final int count;
    private OnMGSliderAdapterListener listener;

    /** maxThumb is the slider's business ({@link MGSlider#setMaxSliderThumb}); pages are count. */
    public MGSliderAdapter(int layout, int count, int maxThumb) {
        this.layout = layout;
        this.count = count;
    }

    public void setOnMGSliderAdapterListener(OnMGSliderAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as its key, so identity is the correct test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is inflated without attaching it, so the listener can fill it before it joins
        // the container.
        View view = LayoutInflater.from(container.getContext()).inflate(layout, container, false);
        if (listener != null) {
            listener.onOnMGSliderAdapterCreated(this, view, position);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public interface OnMGSliderAdapterListener {
        void onOnMGSliderAdapterCreated(MGSliderAdapter adapter, View view, int position);
    }
}
