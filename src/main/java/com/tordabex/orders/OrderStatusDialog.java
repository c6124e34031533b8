/*
 * Lets the user pick a new status for one order from a single-choice list and sends that change to
 * the store's module. requestStatuses is the entry point: when the check time for the current
 * connection is reported as stored today, the list is built straight from the local status table.
 * Otherwise LoadStatusesTask fetches the statuses, storeStatuses replaces the local rows, and
 * showStatusDialog builds the list. Apply puts the checked row in selectedStatus and
 * ChangeStatusTask posts it; on success the order is updated and handed to the order-details,
 * orders-list and customer-details fragments. The loading flag and the shared progressDialog tie
 * these steps together across the two background tasks.
 */
package com.tordabex.orders;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.ui.OrderCallback;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;
import com.tordabex.widgets.SpinnerItem;

import com.tordabex.utils.ErrorLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusDialog {
    Activity activity;
    Context context;
    /**
     * Row checked when Apply was pressed, holding "code" and "name"; read by sendStatusChange and
     * again in ChangeStatusTask.onPostExecute, so it must be set before a change is sent.
     */
    ContentValues selectedStatus;
    /**
     * While this list is showing, requestStatuses returns early, and showStatusDialog cancels it
     * before building a new one.
     */
    AlertDialog dialog;
    /**
     * Each task's onPreExecute replaces this spinner, and whichever step ends the flow dismisses
     * the current instance.
     */
    ProgressDialog progressDialog;
    OrderModel order;
    /**
     * True from requestStatuses until the list is shown, an error is reported or a task ends;
     * while it is true, requestStatuses does nothing.
     */
    boolean loading;

    public OrderStatusDialog(Context context, Activity activity, OrderModel order) {
        this.context = context;
        this.activity = activity;
        this.order = order;
    }

    /**
     * Sends the change with no customer notification (0) and an empty comment.
     */
    private void applyStatus() {
        int notify_customer = 0;
        String comment = "";
        sendStatusChange(notify_customer, comment);
    }

    /**
     * Builds the list from the statuses stored for the current connection and preselects the row
     * whose code equals the order's current status code. With no stored rows it clears the spinner
     * and loading state and reports an error instead. Both paths end by clearing loading, which is
     * what lets requestStatuses run again.
     */
    private void showStatusDialog() {
        ErrorLogger.info("Create change order status dialog");

        StoreStatusDao statusDao = new StoreStatusDao(context);
        final List<ContentValues> statuses = statusDao.loadStoreStatuses(MainApp.getInstance().getCurrentConnection().id);

        if (statuses == null || statuses.size() <= 0) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            loading = false;
            // error code: no statuses available for the store
            new ErrorHandler(context, activity).showError(1555565);
            ErrorLogger.warn("No store statuses found");
            return;
        }

        final SpinnerItem[] items = new SpinnerItem[statuses.size()];
        String[] nameItems = new String[statuses.size()];
        // Stays -1 when no code matches or the order has no status code, so no row starts checked.
        int selectedPosition = -1;

        for (int i = 0; i < statuses.size(); i++) {
            ContentValues status = statuses.get(i);
            nameItems[i] = status.get("name").toString();
            items[i] = new SpinnerItem(status.get("name").toString(), status.get("code").toString());
            String currentStatus = order.getStatus_code();
            if (currentStatus != null && currentStatus.equals(status.get("code").toString()))
                selectedPosition = i;
        }


        if (dialog != null && dialog.isShowing())
            dialog.cancel();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(context.getResources().getString(R.string.change_status));
        alertDialog.setTitle(R.string.str_orders_statuses);

        // The listener is null here and the real handler is attached after show(), so pressing
        // Refresh does not close the dialog by itself.
        alertDialog.setNeutralButton(R.string.btn_refresh, null);

        final StatusChoiceAdapter adapter = new StatusChoiceAdapter(context, R.layout.my_select_dialog_singlechoice, items, selectedPosition);

        // Row taps are handled by the ListView listener set below, which only moves the highlight.
        alertDialog.setAdapter(adapter, null);
        alertDialog.setPositiveButton(context.getResources().getString(R.string.btn_apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ListView lv = ((AlertDialog) dialog).getListView();
                // The checked position comes from the ListView's single-choice state, which the
                // adapter sets through setItemChecked; -1 means nothing is checked, and nothing is
                // sent.
                int index = lv.getCheckedItemPosition();
                if (index < 0) {
                    return;
                } else {
                    // statuses and items share indexes, so the checked row maps straight to its
                    // stored ContentValues.
                    selectedStatus = statuses.get(index);
                    applyStatus();
                }
            }
        });

        dialog = alertDialog.create();

        ListView lv = dialog.getListView();
        // Single-choice mode is what gives getCheckedItemPosition a value in the Apply handler.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the adapter's selection in step with the tap, so rows that are rebuilt
                // check the same row again.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setCanceledOnTouchOutside(true);

        // Dismissal is guarded so a failure there cannot keep the list from being shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e){
                ErrorLogger.error(e);
            }
        }
        loading = false;
        try {
            // A BadTokenException, raised when the window can no longer be shown, is logged
            // instead of crashing the app.
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
            ErrorLogger.error(ex);
        }

        // refresh: forget the last check time and reload statuses from the store
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the key removed, the next requestStatuses treats statuses as not loaded
                // today; the task then fetches, stores and rebuilds the list, and showStatusDialog
                // cancels the current one.
                new PreferenceController(context).removeKey("last_statuses_check_" + MainApp.getInstance().getCurrentConnection().id);
                new LoadStatusesTask().execute();
            }
        });

    }


    /**
     * Ignored while a load is running or the list is already open. The check key holds the
     * connection id, so each store keeps its own cache date.
     */
    public void requestStatuses() {
        if (loading)
            return;
        if (dialog != null && dialog.isShowing())
            return;
        loading = true;

        boolean statusesLoadedToday = SettingsHelper.getInstance().isDateStoredToday("last_statuses_check_" + MainApp.getInstance().getCurrentConnection().id);

        if (statusesLoadedToday) {
            showStatusDialog();
        } else
            new LoadStatusesTask().execute();
    }

    /**
     * Maps each entry's st_id to code and st_name to name for the current connection and skips
     * entries that fail to parse. It then replaces all stored rows for that connection and shows
     * the list. If every entry fails, the old rows are still deleted and showStatusDialog reports
     * that none exist. A null or empty array ends the flow with the same error.
     */
    private void storeStatuses(JSONArray statusArray) {
        ErrorLogger.info("Add order statuses");
        if (statusArray != null && statusArray.length() > 0) {
            List<ContentValues> statuses = new ArrayList<>();
            for (int i = 0; i < statusArray.length();i++) {
                try {
                    JSONObject status = statusArray.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("conn_id", MainApp.getInstance().getCurrentConnection().id);
                    values.put("code", status.getString("st_id"));
                    values.put("name", status.getString("st_name"));
                    statuses.add(values);
                } catch (JSONException ex) {
                    ErrorLogger.error(ex);
                }
            }
            StoreStatusDao statusDao = new StoreStatusDao(context);
            // Deleting before inserting keeps statuses the store has dropped from staying in the
            // local table.
            statusDao.deleteStoreStatuses(MainApp.getInstance().getCurrentConnection().id);

            statusDao.insertStoreStatuses(statuses);

            showStatusDialog();
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            loading = false;
            new ErrorHandler(context, activity).showError(1555565);
            ErrorLogger.warn("No store statuses found");
        }
    }

    /**
     * The comment is URL-encoded as UTF-8 before it is put in the params; if encoding fails, the
     * raw text is sent.
     */
    private void sendStatusChange(int notify, String comment) {
        ErrorLogger.info("Change order status request");

        try {
            comment = URLEncoder.encode(comment, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.error(e);
        }
        String newStatus = selectedStatus.get("code").toString();

        RequestParams params = new RequestParams();
        params.put("call_function", "set_order_action");
        params.put("order_id", order.getId_order());
        params.put("new_status", newStatus);
        params.put("action", "change_status");
        params.put("notify_customer", String.valueOf(notify));
        params.put("change_order_status_comment", comment);
        ChangeStatusTask task = new ChangeStatusTask();
        task.execute(params);

    }

    /**
     * Backs the status list: each row shows a status name coloured by its code, and the checked
     * row is set again every time a row is built.
     */
    public class StatusChoiceAdapter extends ArrayAdapter<SpinnerItem> {

        private SpinnerItem[] items;
        int layoutRes;
        int selectedPosition = -1;

        public StatusChoiceAdapter(Context context, int resource,
                                SpinnerItem[] items, int selectedPosition) {
            super(context, resource, items);
            this.items = items;
            this.layoutRes = resource;
            this.selectedPosition = selectedPosition;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return items != null ? items.length : 0;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return buildView(position, cnvtView, prnt, true);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return buildView(pos, cnvtView, prnt, false);
        }

        /**
         * A layout is inflated only when no view is being recycled. The parent is cast to
         * ListView, so this adapter must back a list. The text colour comes from
         * SettingsHelper.getColor, keyed by the status code, with black as the fallback.
         */
        public View buildView(int position, View cnvtView, ViewGroup prnt, boolean isNotdropDown) {
            LayoutInflater inflater;
            View view = cnvtView;
            TextView text;
            if (view == null) {
                inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutRes, null);
            }

            // Setting the checked item on each build restores the selection after the list
            // recycles views.
            if (selectedPosition > -1)
                ((ListView) prnt).setItemChecked(selectedPosition, true);

            SpinnerItem currItem = items[position];
            text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(currItem.getName());
            text.setTextColor(SettingsHelper.getColor(currItem.getValue(), Color.BLACK));
            return view;
        }
    }

    /**
     * Requests get_orders_statuses for the current connection, with error dialogs enabled, and
     * turns the response into a JSONArray through StringUtils.toJsonArray.
     */
    private class LoadStatusesTask extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(Void... params) {
            RequestParams rparams = new RequestParams();
            rparams.put("call_function", "get_orders_statuses");
            ModuleConnector connector = new ModuleConnector();
            connector.setActivity(activity);
            connector.setModule(MainApp.getInstance().getCurrentConnection());
            connector.setParams(rparams);
            connector.setShowErrorDialog(true);
            ApiResponse response = connector.execute();
            return StringUtils.toJsonArray(response);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled fetch only clears the spinner and the loading flag; nothing is stored
            // and no list is shown.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            loading = false;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared progressDialog field, so later dismiss calls reach this
            // instance.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(
                    R.string.wg_loading));
            progressDialog.show();
        }


        @Override
        protected void onPostExecute(JSONArray result) {
            // The timestamp is written only when a result came back, so a failed fetch is tried
            // again on the next request.
            if (result != null) {
                Calendar cal = Calendar.getInstance();
                Date currentDate = new Date();
                cal.setTime(currentDate);
                // Stored as epoch milliseconds under the same per-connection key that
                // requestStatuses checks.
                long currTime = cal.getTimeInMillis();
                PreferenceController prefController = new PreferenceController(context);
                prefController.putLong("last_statuses_check_" + MainApp.getInstance().getCurrentConnection().id, currTime);
            }
            // Called even for null, so the error branch in storeStatuses clears loading and the
            // spinner.
            storeStatuses(result);
        }
    }

    /**
     * Posts the status change with retries disabled and error dialogs enabled.
     */
    private class ChangeStatusTask extends AsyncTask<RequestParams, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(RequestParams... args) {
            ModuleConnector connector = new ModuleConnector();
            connector.setActivity(activity);
            connector.setModule(MainApp.getInstance().getCurrentConnection());
            connector.setParams(args[0]);
            connector.disableRetry();
            connector.setShowErrorDialog(true);
            return connector.execute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            loading = false;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(
                    R.string.wg_loading));
            progressDialog.show();
        }


        @Override
        protected void onPostExecute(ApiResponse response) {
            // The spinner and loading are cleared first, so every outcome below, including the
            // early return, leaves them reset.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            loading = false;
            // request was cancelled
            if (response.errorCode == 1555578) {
                return;
            }
            // Taken from selectedStatus, the row that was checked when Apply was pressed.
            String statusCode = selectedStatus.get("code").toString();
            String statusName = selectedStatus.get("name").toString();
            // The local order takes the new status only when the response reports success.

            if (response.json != null) {
                JSONObject responseObj = response.json;
                try {
                    if (responseObj.has("success")) {
                        ErrorLogger.info("Change order status success");
                        // The code and the display name are both updated, so every fragment
                        // notified below sees a consistent order.
                        order.setStatus_code(statusCode);
                        order.setOrd_status(statusName);
                    OrderCallback detailsCallback = null;
                    // Outside two-pane mode the activity must be a OnePaneActivity, and in two-pane mode a
                    // TwoPaneActivity, or the cast fails.
                    if (!MainApp.getInstance().isTwoPane()) {
                        OnePaneActivity oActivity = (OnePaneActivity) activity;
                        detailsCallback  = (OrderCallback)oActivity.getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment");

                    } else {
                        TwoPaneActivity tActivity = (TwoPaneActivity) activity;
                        detailsCallback = (OrderCallback) tActivity.getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment");
                    }
                    if (detailsCallback != null)
                        detailsCallback.onOrderLoaded(order);
                    // The orders list is looked up through the app-wide fragment manager, which
                    // may be null.
                    FragmentManager fm = MainApp.getInstance().getFragmentManager();
                    if (fm != null) {
                        OrderCallback callback = (OrderCallback)fm.findFragmentByTag("ordersFragment");
                        if (callback != null)
                            callback.onOrderLoaded(order);
                    }
                    // This lookup goes through the context's fragment manager, so the context must
                    // be an AppCompatActivity.
                    OrderCallback customerCallback = (OrderCallback)((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("CustomerDetailsFrahment");
                    if (customerCallback != null)
                        customerCallback.onOrderLoaded(order);
                        ((ParentActivity) activity).showToast(context.getResources().getString(R.string.msg_operation_completed));
                    } else if (response.json.has("error")) {
                        String error = response.json.getString("error");
                        // An empty error string shows no toast.
                        if (!error.isEmpty())
                            ((ParentActivity) activity).showToast(error);
                    }
                } catch (JSONException e){
                    ErrorLogger.error(e);
                }
            } else {
                ((ParentActivity) activity).showToast(context.getResources().getString(R.string.err_operation_error));
            }

        }
    }

}
