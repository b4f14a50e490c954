/*
 * Turns images into display-ready bitmaps. Remote images load through Universal Image Loader with
 * memory and disk caching, and bitmaps are reshaped by drawing them through a shader or colour
 * filter onto fresh ARGB_8888 canvases. setupImageView is the asynchronous path: the loader hands
 * the decoded bitmap to a listener, which may route it through roundCorners before placing it in
 * the view. tintBitmap and getRoundedCornerBitmap run at once and return new bitmaps.
 */
package com.tallevik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageUtil {
    private static final int ROUND_CORNER_PIXELS = 20;

    public static final DisplayImageOptions ROUND_DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(ROUND_CORNER_PIXELS))
            .build();

    /**
     * This has no displayer because loadImage hands the bitmap to the listener rather than to a
     * view, so the rounding is left to roundCorners.
     */
    private static final DisplayImageOptions LOAD_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Loads uri with the shared image loader (width and height above 0 ask for that size) and puts
     * the picture in imageView as a bitmap, its corners rounded by corner pixels when corner is
     * above 0. A failed load keeps what the view showed. afterLoad, if any, then runs on the main
     * thread either way.
     */
    public static void setupImageView(final ImageView imageView, String uri, final int corner, int width, int height, final Runnable afterLoad) {
        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loaded) {
                imageView.setImageBitmap(corner > 0 ? roundCorners(loaded, corner) : loaded);
                done();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                done();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                done();
            }

            private void done() {
                if (afterLoad != null) {
                    afterLoad.run();
                }
            }
        };
        // No size is passed unless both sides are positive, so a width of 0 with a height of 300
        // still loads at the loader's own choice of size.
        ImageSize size = width > 0 && height > 0 ? new ImageSize(width, height) : null;
        ImageLoader.getInstance().loadImage(uri, size, LOAD_OPTIONS, listener);
    }

    /** The bitmap scaled by scale and painted over in color, keeping its shape. */
    public static Bitmap tintBitmap(Bitmap bitmap, Integer color, Float scale) {
        // Each side is rounded and kept at least 1: a 100×40 bitmap at scale 0.5 gives 50×20, and
        // at scale 0.001 gives 1×1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap tinted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps each source pixel's alpha but replaces its colour, so transparent areas
        // stay clear and the outline survives.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), 0, 0, paint);
        return tinted;
    }

    /**
     * The bitmap as a round picture width pixels across, cropped to fill the circle, inside a ring
     * of color borderPixels thick.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, Integer color, int width, int borderPixels) {
        Bitmap round = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(round);
        float radius = width / 2f;
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(color);
        canvas.drawCircle(radius, radius, radius, ring);

        // With width 100 and border 5 the photo circle is 90 across; a border of half the width or
        // more leaves no photo at all.
        float inner = Math.max(0, width - 2 * borderPixels);
        // Scaling by the shorter side makes the image cover the circle: a 200×100 bitmap fitted to
        // 90 gets scale 0.9 and becomes 180×90.
        float scale = inner / Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // This centres the scaled image on the circle, so with radius 50 that 180×90 image shifts
        // by (−40, 5).
        matrix.postTranslate(radius - bitmap.getWidth() * scale / 2, radius - bitmap.getHeight() * scale / 2);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG);
        photo.setShader(shader);
        canvas.drawCircle(radius, radius, inner / 2, photo);
        return round;
    }

    private static Bitmap roundCorners(Bitmap bitmap, int corner) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Pixels outside the rounded rectangle are never drawn, so the corners stay transparent;
        // corner serves as both the x and the y radius.
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), corner, corner, paint);
        return rounded;
    }
}
