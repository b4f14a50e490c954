/*
 * Unit conversion factors for time arithmetic, all as long values.
 */
package com.jalvibex.library.util;

public class TimeConstants
{
    public static final long MILLISECONDS_IN_SECOND = 1000L;
    public static final long MICROSECONDS_IN_MILLISECOND = 1000L;
    /**
     * 1000 * 1000 = 1,000,000 microseconds.
     */
    public static final long MICROSECONDS_IN_SECOND = MILLISECONDS_IN_SECOND * MICROSECONDS_IN_MILLISECOND;
    public static final long SECONDS_IN_MINUTE = 60L;
    public static final long MINUTES_IN_HOUR = 60L;
    /**
     * 60 * 60 = 3600.
     */
    public static final long SECONDS_IN_HOUR = SECONDS_IN_MINUTE * MINUTES_IN_HOUR;
}
