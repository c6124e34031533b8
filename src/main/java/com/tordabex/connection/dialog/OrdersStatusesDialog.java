/*
 * Lets the user choose which order statuses of one store connection to use, either for push
 * notifications, for a widget, or as a customer filter for a target fragment. Statuses come from a
 * local table when the connection's last-check key is dated today. Otherwise StatusesLoadTask
 * requests get_orders_statuses, records the check time, replaces the stored rows and shows them;
 * with forceReload the fetched list is shown without being stored. showStatuses marks each row
 * from the saved selection and keeps selectedCount and the check-all box in step with taps. Apply
 * reports the chosen codes to the target fragment or to the StatusesCallback activity.
 */
package com.tordabex.connection.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.Connection;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.orders.StatusListAdapter;
import com.tordabex.orders.StatusModel;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;

import timber.log.Timber;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersStatusesDialog extends DialogFragment {

    public interface StatusesCallback {
        void onStatusesSelected(String statusesCodes);
    }
    /**
     * Customer filter flags. They can be set before the dialog is shown and are toggled by the
     * title checkboxes, and they are sent to the target fragment on Apply.
     */
    private boolean withOrdersOnly;
    private boolean notRegistered;
    /**
     * When true, fetchStatuses always loads from the server, and the result is shown without being
     * stored or time-stamped.
     */
    public boolean forceReload = false;
    /**
     * Chooses where Apply reports: to the target fragment through onActivityResult instead of the
     * host activity. It also makes the initial selection come from connection.orderStatuses.
     */
    public boolean useTargetFragment = false;
    /**
     * A positive id makes the initial selection come from that widget's preferences file.
     */
    public int widgetId = 0;
    // 0 keeps the saved selection, 1 selects all statuses, -1 clears them
    int selectionState = 0;
    /**
     * Number of checked rows in the shown list. When it equals the list size, the check-all box is
     * ticked.
     */
    int selectedCount = 0;
    CheckBox checkAllBox;
    Context context;
    Activity activity;
    View contentView;
    ProgressDialog progressDialog;
    StatusListAdapter adapter;
    ArrayList<StatusModel> statuses;
    /**
     * Must be set before the dialog is created. Without it, fetchStatuses and the refresh button
     * only show an error.
     */
    public Connection connection;
    StatusesLoadTask statusesTask;
    /**
     * Weak references handed to each StatusesLoadTask. They are built in onCreateDialog from the
     * context and activity captured in onCreate.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<Activity> activityRef;

    public void setWithOrdersOnly(boolean value) {
        this.withOrdersOnly = value;
    }

    public void setNotRegistered(boolean value) {
        this.notRegistered = value;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateDialog has built contentView and checkAllBox, which
        // showStatuses needs.
        fetchStatuses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields hold the same host activity and are captured before onCreateDialog uses
        // them.
        context = getActivity();
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        contentView = View.inflate(getActivity(), R.layout.push_orders_statuses, null);
        contextRef = new WeakReference<>(context);
        activityRef = new WeakReference<>(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);

        View titleView = View.inflate(getActivity(), R.layout.list_custom_title, null);
        checkAllBox = (CheckBox) titleView.findViewById(R.id.check_all);
        checkAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between all (1) and none (-1): from 0 or -1 the state goes to 1, and
                // from 1 it goes to -1. It then reloads so every row is redrawn in the new state.
                // For example, a partial selection (0) becomes all selected.
                selectionState = (selectionState <= 0 ? 1 : -1);
                fetchStatuses();
            }
        });
        final CheckBox withOrdersCheck = (CheckBox) titleView.findViewById(R.id.with_orders_only);
        final CheckBox notRegisteredCheck = (CheckBox) titleView.findViewById(R.id.not_registered);

        // A single listener serves both title checkboxes and tells them apart by view id.
        final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch(buttonView.getId()) {
                    case R.id.with_orders_only:
                        withOrdersOnly = isChecked;
                        break;
                    case R.id.not_registered:
                        notRegistered = isChecked;
                        break;
                }
            }
        };
        withOrdersCheck.setOnCheckedChangeListener(listener);
        notRegisteredCheck.setOnCheckedChangeListener(listener);
        builder.setCustomTitle(titleView);
        builder.setCancelable(true);
        // The buttons get null listeners here and real ones after show(), because AlertDialog only
        // creates its buttons once shown. Handlers set that way replace the default
        // close-on-click.
        builder.setPositiveButton(context.getResources().getString(R.string.btn_apply), null);
        builder.setNeutralButton(context.getResources().getString(R.string.action_refresh), null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In target-fragment mode the activity's own intent carries the result. Otherwise
                // the host activity must implement StatusesCallback and receives the untranslated
                // codes, where "-1" means all selected.
                if (useTargetFragment) {
                    Intent intent = getActivity().getIntent();
                    // The target fragment gets the codes translated by listFilterCodes, so all
                    // selected becomes "" and none becomes "-1".
                    intent.putExtra("ordersStatuses", listFilterCodes(collectSelectedCodes()));
                    intent.putExtra("customerWithOrders", withOrdersOnly);
                    intent.putExtra("notRegisteredCustomer", notRegistered);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                } else {
                    ((StatusesCallback) getActivity()).onStatusesSelected(collectSelectedCodes());
                }
                dialog.dismiss();
            }
        });

        dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no connection this falls back to fetchStatuses, which shows the
                // missing-connection error.
                if (connection == null) {
                    fetchStatuses();
                    return;
                }
                // Removing the stored check time and starting the task directly forces a server
                // load, even if the statuses were already fetched today. Unlike fetchStatuses, the
                // result is then also stored.
                new PreferenceController(context).removeKey("last_statuses_check_" + connection.id);
                statusesTask = new StatusesLoadTask(connection, contextRef, activityRef);
                statusesTask.execute();
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any way of closing the dialog, including back or an outside tap since it is cancelable,
        // also removes the fragment.
        dismissAllowingStateLoss();
    }

    public void fetchStatuses() {
        if (connection == null) {
            new ErrorHandler(context, activity).showError(1555561);
            return;
        }
        // Stored rows are used only for a saved connection (id above 0), without forceReload, and
        // when the last-check key is dated today. Every other case goes to the server.
        if (connection.id > 0 && !forceReload &&
                SettingsHelper.getInstance().isDateStoredToday("last_statuses_check_" + connection.id)
                ) {
            showSavedStatuses();
        } else {
            statusesTask = new StatusesLoadTask(connection, contextRef, activityRef);
            statusesTask.execute();
        }
    }

    private void showProgress() {
        // A new progress dialog is created for each load, and dismissProgress only closes the most
        // recent one.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.wg_loading));
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showSavedStatuses() {
        dismissProgress();

        StoreStatusDao dao = new StoreStatusDao(context);
        List<ContentValues> list = dao.loadStoreStatuses(connection.id);

        showStatuses(list);
    }

    private void showStatuses(List<ContentValues> list) {
        // An empty or missing list shows error 1555565 and leaves any earlier list on screen.
        if (list == null || list.isEmpty()) {
            new ErrorHandler(context, activity).showError(1555565);
            return;
        }

        statuses = new ArrayList<>();
        String currentStatus = "";

        // The saved selection comes from the widget preferences first, then the connection's order
        // filter (translated so "-1" means all), and then the connection's push statuses.
        if (widgetId > 0) {
            SharedPreferences settings = context.getSharedPreferences("Widget_Prefs_" + String.valueOf(widgetId), Context.MODE_PRIVATE);
            currentStatus = settings.getString("orders_statuses_" + String.valueOf(connection.id), "");

            // A stored widget value of "-1" is read here as nothing selected.
            if (currentStatus.equals("-1"))
                currentStatus = "";
        } else if (useTargetFragment) {
            currentStatus = listFilterCodes(connection.orderStatuses);
        } else {
            currentStatus = connection.pushStatuses;
        }
        if (currentStatus == null) {
            currentStatus = "";
        }
        Timber.i("ordersStatuses: " + currentStatus);
        // selectedCount starts at the list size and drops by one for each unchecked row. For
        // example, 5 rows of which 2 match the saved codes end with selectedCount 2.
        selectedCount = list.size();
        for (int i = 0; i < list.size(); i++) {
            ContentValues values = list.get(i);

            boolean checked = false;

            // In state 0, "" checks nothing, "-1" checks every row, and any other string checks
            // the rows whose code it lists. State 1 checks all rows, and state -1 leaves all
            // unchecked.
            if (selectionState == 0) {
                if (currentStatus.equals(""))
                    checked = false;
                else if (currentStatus.equals("-1"))
                    checked = true;
                else
                    checked = StringUtils.isInList(values.get("code").toString(), currentStatus);
            } else if (selectionState == 1) {
                checked = true;
            }
            if (!checked)
                selectedCount--;
            statuses.add(new StatusModel(
                    values.get("code").toString(),
                    values.get("name").toString(),
                    checked
            ));
        }

        // When every row ends up checked, the state becomes 1, so the next check-all tap clears
        // them.
        if (selectedCount == list.size()) {
            selectionState = 1;
            checkAllBox.setChecked(true);
        }
        // Each call builds a new adapter, so a reload redraws the whole list.
        adapter = new StatusListAdapter(context, R.layout.my_select_dialog_multichoice, statuses, connection);
        ListView listView = (ListView) contentView.findViewById(R.id.statuses_list);
        listView.setEmptyView(contentView.findViewById(android.R.id.empty));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each tap flips the row's flag and moves selectedCount by one. selectionState and
                // the check-all box then follow whether all rows are now checked: for example,
                // unticking one of 4 fully checked rows gives count 3 and state 0.
                StatusModel model = adapter.getItem(i);
                boolean checked = !model.isSelected();
                model.setSelected(checked);

                if (!checked) {
                    selectedCount--;
                } else {
                    selectedCount++;
                }

                if (selectedCount == list.size()) {
                    selectionState = 1;
                    checkAllBox.setChecked(true);
                } else {
                    selectionState = 0;
                    checkAllBox.setChecked(false);
                }
            }
        });
    }

    // The list filter reads "-1" as no status chosen and "" as no filter, the other way round
    private static String listFilterCodes(String codes) {
        // Example: "-1" gives "", "" gives "-1", and "3|7" stays "3|7".
        return "-1".equals(codes) ? "" : ("".equals(codes) ? "-1" : codes);
    }

    // Returns the selected codes joined by "|", or "-1" when every status is selected
    private String collectSelectedCodes() {
        // Stays "" when no adapter exists yet, such as when Apply is tapped before any statuses
        // are shown.
        String codesString = "";
        int count = 0;
        if (adapter != null) {
            count = adapter.getCount();
            int selected = 0;
            String selectedString = "";

            for (int i = 0; i < count; i++) {
                StatusModel model = adapter.getItem(i);

                if (model.isSelected()) {
                    selected++;
                    selectedString += model.code + "|";
                }
            }

            // Example: with rows 3, 7 and 9 and only 3 and 9 ticked, the result is "3|9". All
            // ticked gives "-1", and none ticked gives "". An empty adapter counts as all selected
            // (0 equals 0) and also gives "-1".
            codesString = (selected == count) ? "-1" : (selectedString.length() > 0 ? selectedString.substring(0, selectedString.length() - 1) : selectedString);
        }
        // Each call also sets MainApp's current screen to null, so every Apply has this side
        // effect.
        MainApp.getInstance().setCurrentScreen(null);
        return codesString;
    }

    /**
     * Runs one get_orders_statuses request for the connection off the main thread, with a progress
     * dialog shown before and closed after. As an inner class, it reads forceReload and drives the
     * dialog's views when the result arrives.
     */
    private class StatusesLoadTask extends AsyncTask<Void, Void, JSONArray> {
        Connection connection;
        WeakReference<Context> contextRef;
        WeakReference<Activity> activityRef;
        /**
         * Built in onPreExecute on the main thread, before doInBackground reads it.
         */
        RequestParams requestParams;

        StatusesLoadTask(Connection _connection, WeakReference<Context> _contextRef, WeakReference<Activity> _activityRef) {
            connection = _connection;
            contextRef = _contextRef;
            activityRef = _activityRef;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            ModuleConnector connector = new ModuleConnector();
            connector.setModule(connection);
            connector.setParams(requestParams);

            // StringUtils turns the raw response into a JSONArray. A null or empty result is
            // reported in onPostExecute.
            return StringUtils.toJsonArray(connector.execute());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            showProgress();
            requestParams = new RequestParams();
            requestParams.put("call_function", "get_orders_statuses");
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            dismissProgress();
            if (jsonArray == null || jsonArray.length() <= 0) {
                new ErrorHandler(contextRef.get(), activityRef.get()).showError(1555565);
                return;
            }

            // Forced loads are shown straight from the response, and the stored rows and check
            // time are left unchanged.
            if (forceReload) {
                showParsedStatuses(jsonArray);
                return;
            }

            // The current time is stored under the connection's last-check key, which
            // fetchStatuses reads through isDateStoredToday to decide whether stored rows can be
            // reused.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            long currentTimeInMillis = calendar.getTimeInMillis();
            long timeInMillis = currentTimeInMillis;
            PreferenceController preferenceController = new PreferenceController(MainApp.getInstance().getApplicationContext());
            preferenceController.putLong("last_statuses_check_" + connection.id,timeInMillis);

            saveAndShowStatuses(jsonArray);
        }
    }

    private void showParsedStatuses(JSONArray jsonArray) {
        List<ContentValues> toInsert = new ArrayList<>();

        // Entries that are not objects, or that lack st_id or st_name, are logged and skipped, so
        // the shown list can be shorter than the response.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);

                ContentValues values = new ContentValues();
                values.put("code", object.getString("st_id"));
                values.put("name", object.getString("st_name"));
                toInsert.add(values);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        showStatuses(toInsert);
    }

    private void saveAndShowStatuses(JSONArray jsonArray) {
        List<ContentValues> toInsert = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);

                ContentValues values = new ContentValues();
                // Stored rows also carry conn_id, so loadStoreStatuses can find them by
                // connection.
                values.put("conn_id", connection.id);
                values.put("code", object.getString("st_id"));
                values.put("name", object.getString("st_name"));
                toInsert.add(values);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        StoreStatusDao dao = new StoreStatusDao(context);
        // Old rows for the connection are deleted before the insert, so the table holds only the
        // latest list. The list is then reread from the table, so what is shown matches what was
        // stored.
        dao.deleteStoreStatuses(connection.id);
        dao.insertStoreStatuses(toInsert);

        showSavedStatuses();
    }
}
