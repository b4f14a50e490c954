/*
 * Pairs a PathInfo with an int color and makes the pair Parcelable. writeToParcel writes a version
 * int, then the nested PathInfo, then the color. The private Parcel constructor reads them back in
 * that same order, so the two must change together.
 */
package com.jalvibex.library.view;

import android.os.Parcel;
import android.os.Parcelable;

public class ColoredPath implements Parcelable {
    private static final int PARCELABLE_VERSION = 1;

    public PathInfo PathInfo;
    public int Color;

    public static final Creator CREATOR = new Creator() {
        public ColoredPath createFromParcel(Parcel in) {
            return new ColoredPath(in);
        }

        public ColoredPath[] newArray(int size) {
            return new ColoredPath[size];
        }
    };

    public ColoredPath(PathInfo pathInfo, int color) {
        this.PathInfo = pathInfo;
        this.Color = color;
    }

    private ColoredPath(Parcel inParcel) {
        // The version is read first so the read position lines up with the int written first by
        // writeToParcel.
        final int version = inParcel.readInt();

        this.PathInfo = (PathInfo)inParcel.readParcelable(ColoredPath.class.getClassLoader());
        this.Color = inParcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        outParcel.writeInt(PARCELABLE_VERSION);

        outParcel.writeParcelable(this.PathInfo, 0);
        outParcel.writeInt(this.Color);
    }
}
