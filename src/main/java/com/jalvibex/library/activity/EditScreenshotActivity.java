/*
 * Lets the user annotate the screenshot: the activity, its DrawView and drawPaths all share the
 * mPaths list. A touch-down appends a new stroke and later moves extend it. Undo drops the last
 * stroke, and the colour button picks the colour for the next one. The list survives recreation
 * through the saved state and is returned on Done.
 */
package com.jalvibex.library.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.util.gui.PaintStateHolder;
import com.jalvibex.library.view.ColoredPath;
import com.jalvibex.library.view.PathInfo;

import java.util.ArrayList;

/**
 * Lets the user draw on the report screenshot with a finger. The drawn paths go back to the
 * caller in EXTRA_PATHS, in this view's coordinates with the view size as image size, so that
 * PathInfo.toPath(width) scales them onto the screenshot drawn at the same width.
 */
public class EditScreenshotActivity extends Activity {
    public static final String EXTRA_PATHS = "com.jalvibex.library.extra.PATHS";
    /**
     * The colour button steps through these in order, starting at red.
     */
    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.BLUE};

    private ArrayList<ColoredPath> mPaths;
    private int mColorIndex;
    private DrawView mDrawView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jalvibex_report_edit_screenshot);

        // Saved state wins over the intent. Strokes drawn before a recreation therefore survive,
        // while the intent lets a caller pass earlier strokes to keep editing.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mPaths = source != null ? source.<ColoredPath>getParcelableArrayList(EXTRA_PATHS) : null;
        if (mPaths == null) {
            mPaths = new ArrayList<>();
        }

        // The screenshot may be null; onDraw then draws the strokes alone.
        mDrawView = new DrawView(this, JalvibexEnvironment.getInstance().getInitialScreenshot());
        ((ViewGroup) findViewById(R.id.jalvibex_report_canvas)).addView(mDrawView);

        final View colorButton = findViewById(R.id.jalvibex_report_color);
        colorButton.setBackgroundColor(COLORS[mColorIndex]);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps around: 0, 1, 2, then back to 0. The index is not in the saved state, so
                // after recreation it starts at red again.
                mColorIndex = (mColorIndex + 1) % COLORS.length;
                colorButton.setBackgroundColor(COLORS[mColorIndex]);
            }
        });
        findViewById(R.id.jalvibex_report_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes a whole stroke, the last one started. An empty list is left as it is.
                if (!mPaths.isEmpty()) {
                    mPaths.remove(mPaths.size() - 1);
                    mDrawView.invalidate();
                }
            }
        });
        findViewById(R.id.jalvibex_report_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_PATHS, mPaths));
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(EXTRA_PATHS, mPaths);
    }

    /**
     * Draws paths on a bitmap of the given width: a white outline under each coloured stroke, so
     * that it shows on any background.
     */
    public static void drawPaths(Canvas canvas, int width, ArrayList<ColoredPath> paths) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke scales with the drawing width. For example, 800 px gives 800 / 80 + 2 = 12
        // px, and 24 px for the white outline.
        paint.setStrokeWidth(width / 80f + 2);

        for (ColoredPath path : paths) {
            // Each path is drawn twice: white at double width first, then its own colour on top,
            // so a white rim frames the stroke.
            PaintStateHolder state = new PaintStateHolder(paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2);
            canvas.drawPath(path.PathInfo.toPath(width), paint);
            state.restoreState();

            paint.setColor(path.Color);
            canvas.drawPath(path.PathInfo.toPath(width), paint);
        }
    }

    private class DrawView extends View {
        private final Bitmap mScreenshot;
        private PathInfo mCurrentPath;

        DrawView(Context context, Bitmap screenshot) {
            super(context);
            mScreenshot = screenshot;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mScreenshot != null) {
                // The height keeps the screenshot's aspect ratio at the view's width. For example,
                // a 1080×1920 screenshot in a 720 px view gives 720 × 1920 / 1080 = 1280 px.
                int height = getWidth() * mScreenshot.getHeight() / mScreenshot.getWidth();
                canvas.drawBitmap(mScreenshot, null, new Rect(0, 0, getWidth(), height), null);
            }
            drawPaths(canvas, getWidth(), mPaths);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The new stroke is added to mPaths at once, so it shows while the finger
                    // moves. Its image size is the view size, which lets toPath scale it later.
                    mCurrentPath = new PathInfo();
                    mCurrentPath.setImageSize(getWidth(), getHeight());
                    mPaths.add(new ColoredPath(mCurrentPath, COLORS[mColorIndex]));
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // A move or up with no stroke in progress, such as after a gesture already
                    // ended, is not consumed.
                    if (mCurrentPath == null) {
                        return false;
                    }
                    break;
                // Other actions, such as a second pointer, are not consumed and add no point.
                default:
                    return false;
            }
            // Down, move and up each add their point. Up then clears mCurrentPath, so further
            // moves need a new touch-down.
            mCurrentPath.Points.add(new PointF(event.getX(), event.getY()));
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                mCurrentPath = null;
            }
            invalidate();
            return true;
        }
    }
}
