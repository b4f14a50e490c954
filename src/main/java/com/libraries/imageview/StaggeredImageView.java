package com.libraries.imageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A rounded image for staggered grids: its height is its width times the height ratio, when one is
 * set.
 */
public class StaggeredImageView extends RoundedImageView {
    private double heightRatio;

    public StaggeredImageView(Context context) {
        super(context);
    }

    public StaggeredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeightRatio(double ratio) {
        if (ratio != heightRatio) {
            heightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) (width * heightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
