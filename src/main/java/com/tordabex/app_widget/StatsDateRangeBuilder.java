/*
 * Turns a period index from the widget settings into a "date_from"/"date_to" map of MM/dd/yyyy
 * strings. Indexes 0 to 6 each map to a named range key ("today", "3_days", through "this_year")
 * that SettingsHelper resolves. Any other index gives a one-day range where both dates are today's
 * date.
 */
package com.tordabex.app_widget;

import android.app.Activity;
import android.content.Context;

import com.tordabex.utils.SettingsHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class StatsDateRangeBuilder {
    public HashMap<String, String> buildRange(int selectedPeriod, Context context, Activity activity) {
        HashMap<String, String> dateRange = new HashMap<>();
        // dateFrom starts empty and is only filled by the helper's range or the default branch.
        String dateFrom = "", dateTo;
        SimpleDateFormat urlFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date defaultDate = new Date();
        dateTo = urlFormat.format(defaultDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDate);
        SettingsHelper helper = SettingsHelper.getInstance();
        HashMap<String, String> range;
        switch (selectedPeriod) {
            case 0:
                range = helper.getDateRange("today", urlFormat);
                break;
            case 1:
                range = helper.getDateRange("3_days", urlFormat);
                break;
            case 2:
                range = helper.getDateRange("this_week", urlFormat);
                break;
            case 3:
                range = helper.getDateRange("this_month", urlFormat);
                break;
            case 4:
                range = helper.getDateRange("prev_month", urlFormat);
                break;
            case 5:
                range = helper.getDateRange("this_quarter", urlFormat);
                break;
            case 6:
                range = helper.getDateRange("this_year", urlFormat);
                break;
            default:
                range = null;
                // Out-of-range indexes, such as 7 or -1, make the start equal to the end, so the
                // range covers only today.
                dateFrom = dateTo;
                break;
        }
        if (range != null) {
            dateFrom = range.get("date_from");
            dateTo = range.get("date_to");
        }


        dateRange.put("date_from", dateFrom);
        dateRange.put("date_to", dateTo);
        return dateRange;
    }
}
