package com.libraries.imageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The profile picture view: a rounded image with a border.
 */
public class MGImageView extends RoundedImageView {
    public MGImageView(Context context) {
        super(context);
    }

    public MGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
