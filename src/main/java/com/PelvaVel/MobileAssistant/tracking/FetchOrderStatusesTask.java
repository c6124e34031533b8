package com.PelvaVel.MobileAssistant.tracking;

import android.os.AsyncTask;
import android.view.View;

import com.PelvaVel.MobileAssistant.PreferenceController;
import com.tordabex.ParentActivity;
import com.tordabex.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

import java.util.List;

/**
 * Asks the current connection for the store's order statuses, notes the time of the check for
 * this connection and lets the screen fill the carrier's tab.
 */
class FetchOrderStatusesTask extends AsyncTask<List<NameValuePair>, Void, JSONArray> {

    private final OrdersTrackingStatusesMatching activity;
    private final View view;
    private final String carrierCode;

    FetchOrderStatusesTask(OrdersTrackingStatusesMatching activity, View view, String carrierCode) {
        this.activity = activity;
        this.view = view;
        this.carrierCode = carrierCode;
    }

    @SafeVarargs
    @Override
    protected final JSONArray doInBackground(List<NameValuePair>... params) {
        return StringUtils.toJsonArray(FetchCarriersTask.request(activity, params[0]));
    }

    @Override
    protected void onPostExecute(JSONArray statuses) {
        new PreferenceController(activity).putLong("last_statuses_check_" + ParentActivity.selectedConnection,
                System.currentTimeMillis());
        activity.saveOrderStatuses(statuses, view, carrierCode);
    }
}
