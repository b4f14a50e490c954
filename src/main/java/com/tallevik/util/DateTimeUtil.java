package com.tallevik.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {
    /** Whether more than millis milliseconds passed from last to now. */
    public static boolean isAfter(Date now, Date last, int millis) {
        return now.getTime() - last.getTime() > millis;
    }

    /** A 24-hour "hhmm" time as a 12-hour one: "0930" gives "9:30 AM"; other text comes back as is. */
    public static String getHhMmA(String hhmm) {
        try {
            Date time = new SimpleDateFormat("HHmm", Locale.US).parse(hhmm);
            return new SimpleDateFormat("h:mm a", Locale.US).format(time);
        } catch (ParseException | NullPointerException e) {
            return hhmm;
        }
    }
}
