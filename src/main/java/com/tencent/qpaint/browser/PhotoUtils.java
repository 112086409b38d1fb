/*
 * Compares two times for PhotoGrouper and PhotoGroupAdapter. isCloseInTime measures a plain
 * difference, while isSameDay compares calendar days.
 */
package com.tencent.qpaint.browser;

import java.util.Calendar;

/**
 * Time rules of PhotoGrouper. Times are in milliseconds.
 */
public class PhotoUtils {
    // One hour, PhotoGrouper's default span of one group: small groups whose first pictures are
    // this close were split by place only, and are merged back.
    static final long CLOSE_TIME_SPAN = 60 * 60 * 1000;

    /**
     * The difference must be strictly under one hour, so times exactly an hour apart are not
     * close. Example: 23:30 and 00:10 on the next day are close, yet they are not the same day.
     */
    public static boolean isCloseInTime(long time1, long time2) {
        return Math.abs(time1 - time2) < CLOSE_TIME_SPAN;
    }

    /**
     * Same calendar day in the device's time zone.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar day1 = Calendar.getInstance();
        day1.setTimeInMillis(time1);
        Calendar day2 = Calendar.getInstance();
        day2.setTimeInMillis(time2);
        return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)
                && day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);
    }
}
