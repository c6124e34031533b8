package com.tordabex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;

import com.tordabex.MainApp;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.widgets.SpinnerItem;

import java.util.List;

public class OptionsHelper {

    /**
     * Builds one item per stored status of the current connection, in DAO order. The label comes
     * from "name" and the value from "code". Gives an empty array when no statuses are stored.
     */
    public static SpinnerItem[] buildOptions(Context context) {
        StoreStatusDao odh = new StoreStatusDao(context);
        List<ContentValues> optionValues = odh.loadStoreStatuses(MainApp.getInstance().getCurrentConnection().id);
        SpinnerItem[] statusOptions = new SpinnerItem[optionValues.size()];
        for (int i = 0, iLen = optionValues.size(); i < iLen; i++) {
            ContentValues cv = optionValues.get(i);
            SpinnerItem opt = new SpinnerItem(cv.get("name").toString(), cv.get("code").toString());
            statusOptions[i] = opt;
        }
        return statusOptions;
    }

    /**
     * @param code    - option code
     * @param options - array of SpinnerItems that represents current option set.
     * @return index of the option with the given code, or 0 if none matches
     */
    public static int findOptionIndex(@NonNull String code, SpinnerItem[] options) {
        // Falls back to 0, so an unknown code selects the first option. An empty array also gives
        // 0.
        int result = 0;
        for (int i = 0, iLen = options.length; i < iLen; i++) {
            SpinnerItem opt = options[i];
            if (code.equals(opt.getValue()))
                return i;
        }
        return result;
    }
}
