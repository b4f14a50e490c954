package com.parse;

/** Lets tests reset the Parse SDK between Robolectric tests (Parse.destroy is package-private). */
public final class ParseTestHelper {
    private ParseTestHelper() {
    }

    public static void destroy() {
        Parse.destroy();
    }
}
