package com.lantetor.navexplorer.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Dates for the review prompt.
 */
public class DateUtils {
    public static Date getCurrentDate() {
        return new Date();
    }

    /** Whole days from the first date to the second. */
    public static long getDifferenceDays(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }
}
