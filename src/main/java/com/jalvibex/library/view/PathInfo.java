/*
 * Records a stroke as a list of points plus the size of the image they were captured on, and
 * rebuilds an android.graphics.Path from them, optionally scaled to a new width. Parceling writes
 * a version, the width, the height and the typed point list, and the private constructor reads
 * them back in the same order.
 */
package com.jalvibex.library.view;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PathInfo implements Parcelable {
    private static final int PARCELABLE_VERSION = 1;

    public final ArrayList<PointF> Points = new ArrayList<>();

    public int mImageWidth;
    public int mImageHeight;

    public static final Creator CREATOR = new Creator() {
        public PathInfo createFromParcel(Parcel in) {
            return new PathInfo(in);
        }

        public PathInfo[] newArray(int size) {
            return new PathInfo[size];
        }
    };

    private PathInfo(Parcel inParcel) {
        final int version = inParcel.readInt();

        this.mImageWidth = inParcel.readInt();
        this.mImageHeight = inParcel.readInt();

        this.Points.addAll(inParcel.createTypedArrayList(PointF.CREATOR));
    }

    public PathInfo() {}

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    /**
     * Scale ratio from the stored image width to the given width, e.g. 540 / 1080 = 0.5. Both x
     * and y are later multiplied by this one ratio, so the aspect ratio is kept.
     */
    public float getFactor(int newWidth) {
        return (float)newWidth / (float)mImageWidth;
    }

    public Path toPath() {
        return toPathWithFactor(1);
    }

    public Path toPath(int newWidth) {
        return toPathWithFactor(getFactor(newWidth));
    }

    /**
     * Starts at the first point, curves through each middle point with the previous point as
     * control, then draws a straight line to the last point. With points A, B, C, D this gives
     * moveTo A, quadTo(A, B), quadTo(B, C), lineTo D.
     */
    private Path toPathWithFactor(float factor) {
        Path path = new Path();
        if (Points.size() > 0) {
            PointF lastPoint = getScaledPoint(Points.get(0), factor);
            path.moveTo(lastPoint.x, lastPoint.y);
            for (int i = 1; i < Points.size() - 1; i++) {
                final PointF newPoint = getScaledPoint(Points.get(i), factor);
                path.quadTo(lastPoint.x, lastPoint.y, newPoint.x, newPoint.y);
                lastPoint = newPoint;
            }

            if (Points.size() > 1) {
                final PointF lastPointScaled = getScaledPoint(Points.get(Points.size() - 1), factor);
                path.lineTo(lastPointScaled.x, lastPointScaled.y);
            }
        }

        return path;
    }

    private PointF getScaledPoint(PointF p, float factor) {
        if (factor != 1)
            return new PointF(p.x * factor, p.y * factor);
        else
            return p;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        outParcel.writeInt(PARCELABLE_VERSION);

        outParcel.writeInt(this.mImageWidth);
        outParcel.writeInt(this.mImageHeight);

        outParcel.writeTypedList(this.Points);
    }
}
