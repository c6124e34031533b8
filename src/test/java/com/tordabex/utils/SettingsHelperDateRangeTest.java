/*
 * Checks the date_from and date_to strings that SettingsHelper.getDateRange builds for "prev_week"
 * and "prev_month". Each string is parsed back into a Calendar, and the test checks its weekday,
 * its span in days, and its distance from today, for both the default first day of the week and
 * one set in preferences.
 */
package com.tordabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/** The named date ranges that the dashboard, lists and widget send as date_from / date_to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelperDateRangeTest {

    /**
     * Locale.US keeps the digits and the parsing of yyyy-MM-dd the same whatever the default
     * locale is.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private Calendar day(String text) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(text));
        return calendar;
    }

    private long daysBetween(Calendar from, Calendar to) {
        // Rounding absorbs daylight-saving shifts of an hour: six days across a change are 143
        // hours, which is 5.958 days and rounds to 6.
        return Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
    }

    @Test
    public void previousWeekStartsOnTheFirstDayOfTheWeekAndHasSevenDays() throws Exception {
        HashMap<String, String> range = SettingsHelper.getInstance().getDateRange("prev_week", format);

        Calendar from = day(range.get("date_from"));
        Calendar to = day(range.get("date_to"));
        assertEquals(Calendar.getInstance().getFirstDayOfWeek(), from.get(Calendar.DAY_OF_WEEK));
        assertEquals(6, daysBetween(from, to));
        // If today is the first day of the week, the previous week ended yesterday (1); if today
        // is the last day, it ended 7 days ago.
        long back = daysBetween(to, day(format.format(new java.util.Date())));
        assertTrue("ends in the week before this one: " + range, back >= 1 && back <= 7);
    }

    @Test
    public void previousWeekStartingLaterInTheWeekThanTodayEndsBeforeToday() throws Exception {
        // Weeks starting on Saturday: on any other day the weekday number is below the first day.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("WeekStarts", String.valueOf(Calendar.SATURDAY)).commit();
        HashMap<String, String> range = SettingsHelper.getInstance().getDateRange("prev_week", format);

        Calendar from = day(range.get("date_from"));
        Calendar to = day(range.get("date_to"));
        assertEquals(Calendar.SATURDAY, from.get(Calendar.DAY_OF_WEEK));
        assertEquals(6, daysBetween(from, to));
        long back = daysBetween(to, day(format.format(new java.util.Date())));
        assertTrue("ends in the week before this one: " + range, back >= 1 && back <= 7);
    }

    @Test
    public void previousMonthRunsFromItsFirstToItsLastDay() throws Exception {
        HashMap<String, String> range = SettingsHelper.getInstance().getDateRange("prev_month", format);

        Calendar expected = Calendar.getInstance();
        // The day is set to 1 before the month is taken back, so from is the first of the month
        // whatever today's date is.
        expected.set(Calendar.DAY_OF_MONTH, 1);
        expected.add(Calendar.MONTH, -1);
        assertEquals(format.format(expected.getTime()), range.get("date_from"));
        // getActualMaximum gives the real last day of that month, for example 29 for February
        // 2024.
        expected.set(Calendar.DAY_OF_MONTH, expected.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(format.format(expected.getTime()), range.get("date_to"));
    }
}
