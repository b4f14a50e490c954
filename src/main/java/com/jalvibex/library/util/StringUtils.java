package com.jalvibex.library.util;

import android.content.Context;

import java.nio.charset.Charset;

public class StringUtils {
    private StringUtils() {}

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String getLineSeparator() {
        return System.getProperty("line.separator", "\n");
    }

    /**
     * A null or empty charset name means the platform default.
     */
    public static String convertToString(byte[] bytes, String charsetName) {
        return new String(bytes, isNullOrEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName));
    }

    /**
     * The part after the last dot; an inner class keeps its "$" part, e.g. "Outer$1".
     */
    public static String getSimpleClassName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public static String toUpperCase(Context context, String value) {
        return value == null ? null : value.toUpperCase(context.getResources().getConfiguration().locale);
    }
}
