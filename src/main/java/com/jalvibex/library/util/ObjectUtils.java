package com.jalvibex.library.util;

public class ObjectUtils {
    private ObjectUtils() {}

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
