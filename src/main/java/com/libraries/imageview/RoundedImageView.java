/*
 * Draws an ImageView clipped to a rounded rectangle and adds an optional stroked border on top.
 * The setters store the radius, width and color and then invalidate, and onDraw rebuilds the clip
 * from the current size on every draw, so size changes need no extra call. The path and rectangle
 * are reused rather than allocated per draw.
 */
package com.libraries.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView with rounded corners and a border.
 */
public class RoundedImageView extends ImageView {
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cornerRadius;
    private float borderWidth;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Takes pixels or a dimension resource id: callers pass both. A value with a package byte, like
     * any resource id, is read as a dimension.
     */
    public void setCornerRadius(int radiusOrDimenRes) {
        // For example, 16 has a zero top byte and becomes a 16 px radius. An id with a nonzero top
        // byte is looked up with getDimension instead.
        setCornerRadius((radiusOrDimenRes >>> 24) != 0 ? getResources().getDimension(radiusOrDimenRes) : radiusOrDimenRes);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // save and restore confine the rounded clip to the image, so the border is drawn after the
        // clip is removed.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            // The stroke is centered on its path, so the rectangle is inset by half the width to
            // keep the stroke inside the view. For example, a width of 4 insets by 2, which puts
            // the outer edge at 0.
            float half = borderWidth / 2;
            bounds.inset(half, half);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
        }
    }
}
