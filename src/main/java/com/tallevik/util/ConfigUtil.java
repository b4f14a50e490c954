/*
 * Each getter resolves a resource id through the context's Resources on every call, with no
 * caching, so an unknown id throws from Resources.
 */
package com.tallevik.util;

import android.content.Context;

/**
 * Reads the app's settings from its resources.
 */
public class ConfigUtil {
    public static String getString(Context context, int stringRes) {
        return context.getResources().getString(stringRes);
    }

    public static boolean getBoolean(Context context, int boolRes) {
        return context.getResources().getBoolean(boolRes);
    }

    public static int getInteger(Context context, int integerRes) {
        return context.getResources().getInteger(integerRes);
    }

    public static Float getFloat(Context context, int fractionRes) {
        // A base and parent base of 1 turn a fraction resource into a plain number, so "50%" reads
        // as 0.5.
        return context.getResources().getFraction(fractionRes, 1, 1);
    }

    /** A dimension in whole pixels. */
    public static int getDimension(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }
}
