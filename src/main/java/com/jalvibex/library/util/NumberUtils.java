package com.jalvibex.library.util;

public class NumberUtils {
    private NumberUtils() {}

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return ObjectUtils.equals(a, b);
    }

    /**
     * Whether the closed ranges [aStart, aEnd] and [bStart, bEnd] share a point.
     */
    public static boolean areIntersected(long aStart, long aEnd, long bStart, long bEnd) {
        return aStart <= bEnd && bStart <= aEnd;
    }
}
