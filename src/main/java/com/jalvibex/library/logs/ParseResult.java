package com.jalvibex.library.logs;

/**
 * A number read from a logcat header and the index just after it; Value is null when there was
 * none.
 */
public class ParseResult {
    public Integer Value;
    public int Position;
}
