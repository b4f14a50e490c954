/*
 * Records a Paint's color, style and stroke width when it is built, so restoreState() can set them
 * back after drawing code changes them; any other Paint settings are not kept.
 */
package com.jalvibex.library.util.gui;

import android.graphics.Paint;

public class PaintStateHolder {
    private final Paint mPaint;
    private final int mColor;
    private final Paint.Style mStyle;
    private final float mStrokeWidth;

    public PaintStateHolder(Paint paint){
        mPaint = paint;
        mColor = mPaint.getColor();
        mStyle = mPaint.getStyle();
        mStrokeWidth = mPaint.getStrokeWidth();
    }

    public void restoreState(){
        mPaint.setColor(mColor);
        mPaint.setStyle(mStyle);
        mPaint.setStrokeWidth(mStrokeWidth);
    }
}
