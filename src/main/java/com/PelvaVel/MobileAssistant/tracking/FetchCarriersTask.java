package com.PelvaVel.MobileAssistant.tracking;

import android.os.AsyncTask;

import com.PelvaVel.MobileAssistant.PreferenceController;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

import java.util.List;

/**
 * Asks the current connection for the carriers with their tracking statuses, hands them to the
 * screen and notes the time of the check.
 */
class FetchCarriersTask extends AsyncTask<List<NameValuePair>, Void, JSONArray> {

    private final OrdersTrackingStatusesMatching activity;

    FetchCarriersTask(OrdersTrackingStatusesMatching activity) {
        this.activity = activity;
    }

    @SafeVarargs
    @Override
    protected final JSONArray doInBackground(List<NameValuePair>... params) {
        return StringUtils.getCarriers(request(activity, params[0]));
    }

    @Override
    protected void onPostExecute(JSONArray carriers) {
        new PreferenceController(activity).putLong("last_carrier_statuses_check", System.currentTimeMillis());
        activity.saveCarriers(carriers);
    }

    // One request to the current connection; the connector adds its hash or session key
    static ApiResponse request(OrdersTrackingStatusesMatching activity, List<NameValuePair> params) {
        RequestParams requestParams = new RequestParams();
        for (NameValuePair pair : params) {
            requestParams.put(pair.getName(), pair.getValue());
        }
        ModuleConnector connector = new ModuleConnector(activity);
        connector.setModule(MainApp.getInstance().getCurrentConnection());
        connector.setParams(requestParams);
        return connector.execute();
    }
}
