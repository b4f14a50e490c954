/*
 * Converts date fields to epoch milliseconds in the default time zone through one shared, lazily
 * created Calendar.
 */
package com.jalvibex.library.util;

import java.util.Calendar;

public class TimeUtils
{
    private static Calendar sCalendar;

    private TimeUtils()
    {
        // utility class
    }

    public static synchronized long getTimeMs(int year, int month, int day, int hour, int minute, int second, int millisecond)
    {
        if (sCalendar == null)
        {
            sCalendar = Calendar.getInstance();
        }
        // Clearing keeps leftover fields out; month is Calendar's zero-based month.
        sCalendar.clear();
        sCalendar.set(year, month, day, hour, minute, second);

        return sCalendar.getTimeInMillis() + millisecond;
    }
}
