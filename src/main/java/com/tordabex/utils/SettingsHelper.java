/*
 * Gathers app-wide settings logic backed by the default shared preferences. It applies the chosen
 * UI language, turns date-range names or spinner indexes into formatted from/to strings, checks
 * whether a stored timestamp falls on today, picks the title label and maps order status names to
 * colors from a JSON map. getInstance captures the application context from MainApp on first use;
 * the instance methods read preferences through that static context, so they rely on getInstance
 * having run. The color helpers are static and take their map from the given connection, or fall
 * back to MainApp.statusColorMap.
 */
package com.tordabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.connection.Connection;
import com.tordabex.preferences.PreferenceController;

import timber.log.Timber;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class SettingsHelper {

    private static SettingsHelper instance;

    /**
     * Static so every use of the instance shares it; it is filled in only by getInstance.
     */
    private static Context appContext;

    private SettingsHelper() {
    }

    /**
     * Returns the parameter name the connection uses for the shop id: "id_shop" when shopIdFormat
     * is 1, "shop_id" for any other value.
     */
    public static String getShopIdKey(Connection conn) {
        String shopIdKey = "shop_id";
        if (conn.shopIdFormat == 1) {
            shopIdKey = "id_shop";
        }
        return shopIdKey;
    }

    public static SettingsHelper getInstance() {
        // The context is fetched only while still null, so later getInstance calls never replace
        // it.
        if (appContext == null) {
            appContext = MainApp.getInstance().getAppContext();
        }

        if (instance == null) {
            instance = new SettingsHelper();
        }
        return instance;
    }

    /**
     * Resolves the "Lang" preference to a Locale and writes it into the application resources'
     * configuration. An empty value is first stored as "auto_select", and "auto_select" maps to
     * the system language, or to "en" when that can't be read.
     */
    public void applyLanguage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        String defaultLang = "en";

        // Any exception while reading the system locale is swallowed, leaving "en".
        try {
            // Safe get system language
            if (Resources.getSystem().getConfiguration().locale != null) {
                defaultLang = Resources.getSystem().getConfiguration().locale.getLanguage();
            }
        } catch (Exception e) {
        }

        Timber.i("defaultLang: " + defaultLang);
        String myLang = sp.getString("Lang", "");
        if (myLang.equals("")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("Lang", "auto_select");
            // commit writes synchronously, so the stored value is in place before the method
            // continues.
            editor.commit();
            myLang = "auto_select";
        }
        if (myLang.equals("auto_select")) {
            myLang = defaultLang;
        }

        Locale locale = new Locale(myLang); // if only language code(en, ru)
        // Example: "en_GB" splits into "en" and "GB", giving Locale("en", "GB"), while "ru" stays
        // Locale("ru").
        if (myLang.contains("_")) { // if language has country code(e.g. en_US, en_GB)
            String[] localeArgs = myLang.split("_");
            if (localeArgs[0] != null && localeArgs[1] != null)
                locale = new Locale(localeArgs[0], localeArgs[1]);
        }

        Resources res = appContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        // The shared Resources are changed in place, so only strings and layouts loaded after this
        // call use the new locale.
        res.updateConfiguration(conf, dm);
    }

    /**
     * Prepare date range formatted with the given date format
     * (MM/dd/yyyy when none is given).
     *
     * @param rangeName         - date shortcut (today, yesterday, 7_days, etc)
     * @param appliedDateFormat - format of the returned dates, may be null
     * @return map with "date_from" and "date_to" values
     */
    public HashMap<String, String> getDateRange(String rangeName, DateFormat appliedDateFormat) {
        HashMap<String, String> range = new HashMap<String, String>();
        if (appliedDateFormat == null)
            appliedDateFormat = new SimpleDateFormat("MM/dd/yyyy");

        // Both ends start as today; "today" keeps them, since that name skips every branch below.
        String date_from = appliedDateFormat.format(new Date());
        String date_to = appliedDateFormat.format(new Date());
        String forwardedFirstDayOfWeek;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

        // "WeekStarts" holds a Calendar day number as text. A missing or empty value becomes -1,
        // which leaves the locale's default first day.
        forwardedFirstDayOfWeek = sp.getString("WeekStarts", "-1");
        if (forwardedFirstDayOfWeek == null || forwardedFirstDayOfWeek.equals("")) {
            forwardedFirstDayOfWeek = "-1";
        }

        int myFirstDayOfWeek = StringUtils.toInt(forwardedFirstDayOfWeek);
        // Only 1 to 7 (Calendar.SUNDAY to Calendar.SATURDAY) are applied; anything else keeps the
        // default.
        if (myFirstDayOfWeek > 0 && myFirstDayOfWeek <= 7) {
            try {
                calendar.setFirstDayOfWeek(myFirstDayOfWeek);
            } catch (Exception e) {
                // do nothing
            }
        }

        // Names not matched below, including "full_period", reach the final else and get empty
        // strings for both ends.
        if (!rangeName.equals("today")) {
            if (rangeName.equals("yesterday")) {
                calendar.add(Calendar.DATE, -1);
                date_from = appliedDateFormat.format(calendar.getTime());
                date_to = date_from;
            } else if (rangeName.equals("3_days")) {
                // Example: on the 10th, "3_days" gives the 8th to the 10th, and "7_days" moves
                // back 6 days to give the 4th to the 10th.
                calendar.add(Calendar.DATE, -2); // 3 days including today

                date_from = appliedDateFormat.format(calendar.getTime());
            } else if (rangeName.equals("7_days")) {
                calendar.add(Calendar.DATE, -6);
                date_from = appliedDateFormat.format(calendar.getTime());
            } else if (rangeName.equals("this_week")) {
                // Moves to the first day of the current week, then 6 days ahead for the end, so
                // the range can end after today.
                calendar.set(Calendar.DAY_OF_WEEK,
                        calendar.getFirstDayOfWeek());
                date_from = appliedDateFormat.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_YEAR, 6);
                date_to = appliedDateFormat.format(calendar.getTime());
            } else if (rangeName.equals("prev_week")) {
                // Days since the week started are (DAY_OF_WEEK - firstDay + 7) % 7, and 7 more
                // reach the previous week's start. Example: week starting Monday (2) and today
                // Thursday (5) gives (5 - 2 + 7) % 7 = 3, so the calendar moves back 10 days to
                // last Monday, then 6 ahead to last Sunday.
                calendar.add(
                        Calendar.DATE,
                        -((calendar.get(Calendar.DAY_OF_WEEK) - calendar
                                .getFirstDayOfWeek() + 7) % 7) - 7);
                date_from = appliedDateFormat.format(calendar.getTime());
                calendar.add(Calendar.DATE, 6);
                date_to = appliedDateFormat.format(calendar.getTime());
            } else if (rangeName.equals("this_month")) {
                calendar.set(Calendar.DAY_OF_MONTH,
                        1);
                date_from = appliedDateFormat.format(calendar.getTime());

                // Adding the month length minus one to the 1st reaches the last day, e.g. 1 + 29 =
                // the 30th in a 30-day month.
                calendar.add(
                        Calendar.DATE,
                        calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
                date_to = appliedDateFormat.format(calendar.getTime());
            } else if (rangeName.equals("prev_month")) {
                calendar.set(
                        Calendar.DAY_OF_MONTH,
                        1);
                // The day before this month's 1st is the previous month's last day, which becomes
                // date_to. Going back that month's length minus one then lands on its 1st.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                date_to = appliedDateFormat.format(calendar.getTime());
                calendar.add(
                        Calendar.DAY_OF_YEAR,
                        -(calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1));
                date_from = appliedDateFormat.format(calendar.getTime());
            } else if (rangeName.equals("this_quarter")) {
                int startDay = 1;
                int startMonth = 0;
                int endMonth = 11;
                // Calendar.MONTH is 0-based, so 0 to 2 is the first quarter.
                switch (calendar.get(Calendar.MONTH)) {
                    case 0:
                    case 1:
                    case 2: // Jan, Feb, Mar
                        startMonth = Calendar.JANUARY;
                        endMonth = Calendar.MARCH;
                        break;
                    case 3:
                    case 4:
                    case 5: // Apr, May, Jun
                        startMonth = Calendar.APRIL;
                        endMonth = Calendar.JUNE;
                        break;
                    case 6:
                    case 7:
                    case 8: // Jul, Aug, Sep
                        startMonth = Calendar.JULY;
                        endMonth = Calendar.SEPTEMBER;
                        break;
                    case 9:
                    case 10:
                    case 11: // Oct, Nov, Dec
                        startMonth = Calendar.OCTOBER;
                        endMonth = Calendar.DECEMBER;
                        break;
                }
                calendar.set(Calendar.MONTH, startMonth);
                calendar.set(Calendar.DAY_OF_MONTH, startDay);
                date_from = appliedDateFormat.format(calendar.getTime());
                // The quarter's end is found by going to the 1st of its last month and adding that
                // month's length minus one, e.g. March 1 + 30 = March 31.
                calendar.set(Calendar.MONTH, endMonth);
                calendar.set(
                        Calendar.DAY_OF_MONTH,
                        1);
                calendar.add(
                        Calendar.DATE,
                        calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
                date_to = appliedDateFormat.format(calendar.getTime());
            } else if (rangeName.equals("prev_quarter")) {
                int startDay = 1;
                int startMonth = 0;
                int endMonth = 11;
                switch (calendar.get(Calendar.MONTH)) {
                    case 0:
                    case 1:
                    case 2: // Jan, Feb, Mar
                        startMonth = Calendar.OCTOBER;
                        endMonth = Calendar.DECEMBER;
                        // In the first quarter the previous quarter is October to December of last
                        // year, so the year is stepped back before the months are set.
                        calendar.add(Calendar.YEAR, -1);
                        break;
                    case 3:
                    case 4:
                    case 5: // Apr, May, Jun
                        startMonth = Calendar.JANUARY;
                        endMonth = Calendar.MARCH;
                        break;
                    case 6:
                    case 7:
                    case 8: // Jul, Aug, Sep
                        startMonth = Calendar.APRIL;
                        endMonth = Calendar.JUNE;
                        break;
                    case 9:
                    case 10:
                    case 11: // Oct, Nov, Dec
                        startMonth = Calendar.JULY;
                        endMonth = Calendar.SEPTEMBER;
                        break;
                }
                calendar.set(Calendar.MONTH, startMonth);
                calendar.set(Calendar.DAY_OF_MONTH, startDay);
                date_from = appliedDateFormat.format(calendar.getTime());
                calendar.set(Calendar.MONTH, endMonth);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(
                        Calendar.DATE,
                        calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
                date_to = appliedDateFormat.format(calendar.getTime());
            } else if (rangeName.equals("this_year")) {
                // From is January 1 of this year; to is the day before January 1 of next year,
                // i.e. December 31.
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                date_from = appliedDateFormat.format(calendar.getTime());
                calendar.add(Calendar.YEAR, 1);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                date_to = appliedDateFormat.format(calendar.getTime());
            } else if (rangeName.equals("last_year")) {
                // Same steps as "this_year", starting one year earlier.
                calendar.add(Calendar.YEAR, -1);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                date_from = appliedDateFormat.format(calendar.getTime());
                calendar.add(Calendar.YEAR, 1);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                date_to = appliedDateFormat.format(calendar.getTime());
            } else {
                // Full period
                date_from = "";
                date_to = "";
            }
        }

        range.put("date_from", date_from);
        range.put("date_to", date_to);

        return range;
    }

    /**
     * @see #getDateRange(String, DateFormat)
     */
    public HashMap<String, String> getDateRangeByIndex(int index, DateFormat dateFormat) {
        // Maps a spinner-style index to a range name: 0 is today through 10, which is full_period;
        // any other index falls back to today.
        String rangeMarker = "";
        HashMap<String, String> range = new HashMap<String, String>();

        if (dateFormat == null) {
            // Unlike getDateRange, the fallback format here is bound to the default locale.
            dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        }

        switch (index) {
            case 0:
                rangeMarker = "today";
                break;
            case 1:
                rangeMarker = "yesterday";
                break;
            case 2:
                rangeMarker = "this_week";
                break;
            case 3:
                rangeMarker = "prev_week";
                break;
            case 4:
                rangeMarker = "this_month";
                break;
            case 5:
                rangeMarker = "prev_month";
                break;
            case 6:
                rangeMarker = "this_quarter";
                break;
            case 7:
                rangeMarker = "prev_quarter";
                break;
            case 8:
                rangeMarker = "this_year";
                break;
            case 9:
                rangeMarker = "last_year";
                break;
            case 10:
                // "full_period" is not one of the names getDateRange matches, so it yields empty
                // from and to strings.
                rangeMarker = "full_period";
                break;
            default:
                rangeMarker = "today";
        }

        range = getDateRange(rangeMarker, dateFormat);
        return range;
    }

    /**
     * Compares the date stored in local settings with today's date by days
     *
     * @param dateToTest - preference key of the stored date
     * @return <b>true</b> if the stored date is today
     * <b>false</b> otherwise
     */
    public boolean isDateStoredToday(String dateToTest) {
        Date today = new Date();
        SimpleDateFormat compareFormat = new SimpleDateFormat("MM/dd/yyyy");
        Long todayTime;
        PreferenceController pc = new PreferenceController(appContext);
        // The stored long under this key is read as epoch milliseconds by the Date built from it.
        todayTime = pc.getLong(dateToTest);

        Date dateFromDevice = new Date(todayTime);
        String strToday = compareFormat.format(today);
        String strFromDevice = compareFormat.format(dateFromDevice);

        // Comparing the formatted day strings ignores the time of day, e.g. 09:00 and 23:59 on the
        // same date match; both sides use the device's time zone.
        return strFromDevice.compareTo(strToday) == 0;

    }

    /**
     * @return String defined by {@link MainApp#getCurrentScreen()} on the orders screen,
     * otherwise the title of the current connection
     */
    public String getCurrentLabel() {
        // The screen name wins only when it is non-blank and the dashboard fragment tag is
        // "ordersFragment".
        String dupeTitle = "";
        if (MainApp.getInstance().getCurrentScreen() != null
                && MainApp.getInstance().getCurrentScreen().trim().length() > 0
                && ParentActivity.dashboardFragmentTag.equals("ordersFragment")) {
            // Show current screen title
            dupeTitle = MainApp.getInstance().getCurrentScreen();
        } else if (null == MainApp.getInstance().getCurrentConnection()) {
            // Show empty String as site name while user not selected current connection
            dupeTitle = "";
        } else {
            // Show current selected connection title
            dupeTitle = MainApp.getInstance().getCurrentConnection().title;
        }
        return dupeTitle;
    }

    /**
     * Parse <b>statusColorMap</b> from
     * {@link Connection} and set proper
     * text color for different statuses.
     */
    public static int getColor(String statusName, int defaultColor) {
        // Uses whatever connection is current, which may be null; parseColorMap then falls back to
        // the app's default map.
        Connection cc = MainApp.getInstance().getCurrentConnection();
        return parseColorMap(statusName, defaultColor, cc);
    }

    /**
     * Returns the color for statusName from a JSON status-to-color map: the connection's map, or
     * the app default when the connection is null or its map string is empty. defaultColor comes
     * back when the name is null, the map is empty or lacks the name, or the value can't be
     * parsed.
     */
    public static int parseColorMap(String statusName, int defaultColor, Connection c) {
        String jsonStatusColorMap;
        String defaultColorMap = MainApp.statusColorMap;

        // make sure we have an active connection with defined color map
        if (c == null || c.statusColors.isEmpty())
            jsonStatusColorMap = defaultColorMap;
        else
            jsonStatusColorMap = c.statusColors;

        // TypeToken captures the generic Map<String, String> type, which a class literal can't
        // carry, so Gson builds a map of strings.
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Gson gson = new Gson();
        // The JSON is parsed again on every call; nothing is cached.
        Map<String, String> statusColorMap = gson.fromJson(jsonStatusColorMap, type);
        if (statusName != null && statusColorMap != null && !statusColorMap.isEmpty()) {
            if (statusColorMap.containsKey(statusName)) {
                String color = statusColorMap.get(statusName);
                // A present but empty or null color becomes black rather than the default.
                if (color == null || color.equals(""))
                    color = "#000000";
                // Color.parseColor throws on strings it can't read, which leaves defaultColor
                // unchanged. Example: "#ff0000" gives opaque red.
                try {
                    defaultColor = Color.parseColor(color);
                } catch (Exception e) {
                }
            }
        }
        return defaultColor;
    }
}
