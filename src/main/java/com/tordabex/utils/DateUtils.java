package com.tordabex.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the shop sends them ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd") and as the app shows and
 * edits them. Date fields hold "yyyy-MM-dd"; "0000-00-00" stands for no date. Timestamps are
 * seconds since the epoch, read in the device's time zone.
 */
public class DateUtils {

    public static final String NO_DATE = "0000-00-00";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * A server date for display: "2024-03-05 14:07:09" gives "2024-03-05 14:07", and "2024-3-5"
     * gives "2024-03-05", so a date field's text comes back unchanged. Null gives ""; text that is
     * no date (such as "0000-00-00") is returned as it is.
     */
    public static String formatDate(String value) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        Date date = parse(text, DATE_TIME_PATTERN);
        if (date != null) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
        }
        date = parse(text, DATE_PATTERN);
        if (date != null) {
            return formatDate(date);
        }
        return value;
    }

    /**
     * Seconds since the epoch as "yyyy-MM-dd"; 0 or less gives "0000-00-00".
     */
    public static String formatDate(long seconds) {
        if (seconds <= 0) {
            return NO_DATE;
        }
        return formatDate(new Date(seconds * 1000L));
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    /**
     * Seconds since the epoch of a date field's text (midnight of that day); empty text,
     * "0000-00-00" or text that is no date give 0.
     */
    public static long parseDate(String value) {
        Date date = toDate(value);
        return date == null ? 0 : date.getTime() / 1000L;
    }

    /**
     * Milliseconds since the epoch of a date field's text; 0 when it is no date.
     */
    public static long toMillis(String value) {
        Date date = toDate(value);
        return date == null ? 0 : date.getTime();
    }

    /**
     * A calendar set to the date of the text, or to now when the text is no date.
     */
    public static Calendar toCalendar(String value) {
        Calendar calendar = Calendar.getInstance();
        Date date = toDate(value);
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    private static Date toDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String text = value.trim();
        Date date = parse(text, DATE_TIME_PATTERN);
        return date != null ? date : parse(text, DATE_PATTERN);
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
