/*
 * Lets the user assign a display colour to each order status of one connection, and hands the
 * result back to the host activity as a JSON map from status code to colour string. The status
 * list comes either from a network request run by the inner AsyncTask or from a per-connection
 * database cache. Which source is used depends on forceRefresh and on whether a check was already
 * stored today for this connection. Fetched statuses are merged with the connection's saved
 * colours and shown in a list, and tapping a row opens a colour picker whose result is written
 * back into that row. connection must be set before onActivityCreated, otherwise an error is shown
 * and nothing loads.
 */
package com.tordabex.connection.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.Connection;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.connection.StatusAdapter;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.utils.ColorUtils;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;
import com.tordabex.preferences.PreferenceController;
import com.caladbolg.Caladbolg;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class StatusColorDialog extends DialogFragment implements AdapterView.OnItemClickListener, Caladbolg.ColorPickerCallback {

    /**
     * The connection whose statuses are listed. Its id keys both the cached rows and the
     * last_statuses_check_ preference, and its statusColors holds the saved colour map as JSON.
     */
    public Connection connection;
    /**
     * When true, a network result is shown directly, without updating the cache or the last-check
     * time.
     */
    public boolean forceRefresh;
    Context context;
    Activity activity;
    View dialogView;
    ProgressDialog progressDialog;
    StatusesLoadTask statusesTask;
    /**
     * Built in showStatusList and null until a list has loaded, which collectColors checks before
     * reading rows.
     */
    StatusAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        new PreferenceController(context);
    }

    /**
     * The buttons get null listeners here and are wired after show, because the dialog's buttons
     * exist only once it is shown. A listener set directly on a button bypasses the automatic
     * dismiss, so Refresh and Default leave the dialog open while Apply dismisses it explicitly.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = android.view.View.inflate(getActivity(), R.layout.status_color_settings, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        View customTitle = android.view.View.inflate(getActivity(), R.layout.list_custom_title, null);
        customTitle.findViewById(R.id.check_all).setVisibility(View.GONE);
        builder.setCustomTitle(customTitle);
        builder.setCancelable(true);
        builder.setPositiveButton(context.getResources().getString(R.string.btn_apply), null);
        builder.setNeutralButton(context.getResources().getString(R.string.action_refresh), null);
        builder.setNegativeButton(context.getResources().getString(R.string.str_default), null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The host activity must implement ColorSettingsListener, or this cast fails.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ColorSettingsListener) getActivity()).onColorsChosen(collectColors());
                        alertDialog.dismiss();
                    }
                }
        );
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the stored check time makes later opens go to the network
                        // again; the task then records a new time because forceRefresh is false.
                        new PreferenceController(context).removeKey("last_statuses_check_" + connection.id);
                        statusesTask = new StatusesLoadTask();
                        statusesTask.execute();
                    }
                }
        );
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resets the connection to the app-wide default colour map, then rebuilds
                        // the list so every row takes its colour from that map.
                        connection.statusColors = MainApp.statusColorMap;
                        if (forceRefresh ||
                                !SettingsHelper.getInstance().isDateStoredToday("last_statuses_check_" + connection.id)) {
                            statusesTask = new StatusesLoadTask();
                            statusesTask.execute();
                        } else {
                            showCachedStatuses();
                        }
                    }
                }
        );
        return alertDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (connection == null) {
            new ErrorHandler(context, activity).showError(1555561);
            return;
        }
        // A connection without a positive id, a forced refresh, or no check recorded today each
        // trigger a network fetch; otherwise today's cached rows are shown.
        if ((connection.id <= 0)
                || forceRefresh
                || !SettingsHelper.getInstance().isDateStoredToday("last_statuses_check_" + connection.id)) {
            statusesTask = new StatusesLoadTask();
            statusesTask.execute();
        } else {
            showCachedStatuses();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissAllowingStateLoss();
    }

    /**
     * Opens the colour picker seeded with the row's current text colour and passes the row
     * position so onPickColor can find the row. If a picker already exists under the same tag, it
     * is shown instead of adding a second one. The row view must be a TextView.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        int currentColor = ((TextView) view).getCurrentTextColor();
        FragmentManager fragmentManager = getFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag("caladbolg");

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (prev == null) {
            Fragment newFragment = Caladbolg.getInstance(this, currentColor, pos);
            ft.add(newFragment, "caladbolg");
        } else {
            ft.show(prev);
        }
        ft.commit();
    }

    /**
     * Treats id as the adapter position handed over in onItemClick and stores the picked colour,
     * combined with pickY, as a colour string on that row; notifying the adapter redraws it.
     */
    @Override
    public void onPickColor(int selectedColor, int pickY, int id) {
        adapter.getItem(id).put("color", ColorUtils.toColorString(com.caladbolg.utils.ColorUtils.colorCode(com.caladbolg.utils.ColorUtils.argb(selectedColor, pickY))));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel() {
    }

    /**
     * Builds code/name rows straight from the response for a forced refresh, without touching the
     * cache. Entries lacking st_id or st_name are logged and skipped.
     */
    private void parseStatuses(JSONArray jsonArray) {
        JSONObject objOrder;
        List<ContentValues> statuses = new ArrayList<>();
        for (int j = 0; j < jsonArray.length(); j++) {
            try {
                objOrder = jsonArray.getJSONObject(j);
                ContentValues cv = new ContentValues();
                cv.put("code", objOrder.getString("st_id"));
                cv.put("name", objOrder.getString("st_name"));
                statuses.add(cv);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        showStatusList(statuses);
    }

    /**
     * Merges each status with the connection's colour JSON, falling back to the default map when
     * none is saved. Example: with colours {"5":"#ff0000"}, status code 5 gets #ff0000, while code
     * 7, absent from the map, gets #000000; a blank stored colour also becomes #000000. A null or
     * empty list shows an error instead of the list.
     */
    private void showStatusList(List<ContentValues> statuses) {
        if (statuses != null && statuses.size() > 0) {
            if ((connection.statusColors == null || connection.statusColors.length() <= 0)) {
                connection.statusColors = MainApp.statusColorMap;
            }
            // Gson needs a TypeToken to deserialize into a generic Map<String, String>.
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> colors = (Map<String, String>) new Gson().fromJson(connection.statusColors, type);
            for (int i = 0; i < statuses.size(); i++) {
                ContentValues values = statuses.get(i);
                String id = values.get("code").toString();
                String color = "";
                if (colors != null && colors.containsKey(id)) {
                    color = colors.get(id);
                }
                if (color == null || color.equals("")) {
                    color = "#000000";
                }
                values.put("color", color);
                statuses.set(i, values);
            }
            adapter = new StatusAdapter(context, R.layout.color_status_list_item, statuses);

            ListView prefColorList = (ListView) dialogView.findViewById(R.id.statuses_color_list);
            prefColorList.setEmptyView(dialogView.findViewById(android.R.id.empty));
            prefColorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            prefColorList.setAdapter(adapter);
            prefColorList.setOnItemClickListener(this);
        } else {
            new ErrorHandler(context, activity).showError(1555565);
        }
    }

    /**
     * Replaces this connection's cached statuses, deleting the old rows before inserting the new
     * ones. The list is then reloaded from the database, so what is shown matches what was stored;
     * malformed entries are logged and left out.
     */
    private void saveStatuses(JSONArray jsonOrders) {
        JSONObject objOrder;
        List<ContentValues> statuses = new ArrayList<>();
        for (int j = 0; j < jsonOrders.length(); j++) {
            try {
                objOrder = jsonOrders.getJSONObject(j);
                ContentValues cv = new ContentValues();
                cv.put("conn_id", connection.id);
                cv.put("code", objOrder.getString("st_id"));
                cv.put("name", objOrder.getString("st_name"));
                statuses.add(cv);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        StoreStatusDao dao = new StoreStatusDao(context);
        dao.deleteStoreStatuses(connection.id);
        dao.insertStoreStatuses(statuses);
        showCachedStatuses();
    }

    /**
     * Also reached from the button handlers and from saveStatuses, so it first closes any loading
     * dialog that is still showing and then reads the cache.
     */
    private void showCachedStatuses() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        StoreStatusDao dao = new StoreStatusDao(context);
        List<ContentValues> statuses = dao.loadStoreStatuses(connection.id);
        showStatusList(statuses);
    }

    /**
     * Serializes every row's code and colour into one JSON object. For example, rows 1 and 2
     * coloured #000000 and #ff0000 give an object mapping "1" to #000000 and "2" to #ff0000; a
     * duplicated code keeps the later row's colour. With no adapter or no rows, the default map
     * string is returned unchanged.
     */
    private String collectColors() {
        String colors = MainApp.statusColorMap;
        if (adapter != null) {
            Map<String, String> colorsMap = new HashMap<>();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                ContentValues values = adapter.getItem(i);
                colorsMap.put(values.getAsString("code"), values.getAsString("color"));
            }
            if (colorsMap.size() > 0) {
                Gson mapper = new Gson();
                colors = mapper.toJson(colorsMap);
            }
        }
        return colors;
    }

    public interface ColorSettingsListener {
        void onColorsChosen(String colors);
    }

    /**
     * Fetches the connection's order statuses. onPreExecute and onPostExecute run on the main
     * thread and doInBackground runs off it, with the shared progressDialog shown while the
     * request is in flight.
     */
    private class StatusesLoadTask extends AsyncTask<Void, Void, JSONArray> {

        RequestParams request;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.wg_loading));
            progressDialog.show();
            request = new RequestParams();
            request.put("call_function", "get_orders_statuses");
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            ModuleConnector connector = new ModuleConnector();
            connector.setModule(connection);
            connector.setParams(request);
            ApiResponse response = connector.execute();
            return StringUtils.toJsonArray(response);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(JSONArray jsonOrders) {
            // The fragment may have been detached while the request ran, and touching its views or
            // context then would fail, so the result is dropped.
            if ((getActivity() == null) || !isAdded()) return;
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null or empty array shows the error and leaves the current list as it was.
            if ((jsonOrders == null) || (jsonOrders.length() <= 0)) {
                new ErrorHandler(context, activity).showError(1555565);
                return;
            }
            // A normal load records the current time, so isDateStoredToday skips the network for
            // the rest of the day, then caches and shows the rows; a forced refresh only shows
            // them.
            if (!forceRefresh) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                long timeNow = cal.getTimeInMillis();
                new PreferenceController(context).putLong("last_statuses_check_" + connection.id, timeNow);
                saveStatuses(jsonOrders);
            } else {
                parseStatuses(jsonOrders);
            }
        }
    }
}
