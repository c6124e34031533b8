/*
 * Dialog fragment that lets the user optionally change an order's status. A checkbox gates the
 * status spinner and the refresh button; setControlsEnabled keeps both in step with it and re-runs
 * the spinner's selection listener to recolour the shown item. The refresh button starts
 * LoadStatusesTask, which fetches statuses for the current connection, replaces that connection's
 * stored list and rebuilds the spinner. Confirming the dialog closes it and goes back; if the
 * checkbox is ticked, it also starts ChangeStatusTask, which sends the new status and, on success,
 * updates the order and the open order details screen.
 */
package com.tordabex.orderstatus;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.BaseDialogFragment;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.pickup.LabeledItemSpinnerAdapter;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.OptionsHelper;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;
import com.tordabex.widgets.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.tordabex.utils.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusDialog extends BaseDialogFragment {

    private OrderModel order;
    private View dialogView;
    /**
     * Captured in onCreateDialog, and used by ChangeStatusTask to read its success message after
     * the positive button has already dismissed the dialog.
     */
    private Activity activity;
    private Spinner statusSpinner;
    private View loader;
    /**
     * Only the latest refresh task is kept, so that onDestroyView can cancel it. ChangeStatusTask
     * is never stored here.
     */
    private LoadStatusesTask statusesTask;
    private CheckBox changeStatusCheckBox;
    private ImageButton refreshButton;

    /**
     * Rebuilds the spinner's items from OptionsHelper and preselects the entry whose value matches
     * the order's status code. It runs at setup and again after a refresh has stored new statuses.
     */
    private void populateStatuses() {
        SpinnerItem[] items = OptionsHelper.buildOptions(getContext());

        statusSpinner.setAdapter(new LabeledItemSpinnerAdapter(getContext(), items));
        statusSpinner.setSelection(OptionsHelper.findOptionIndex(order.getStatus_code(), items));
    }

    private void setControlsEnabled(boolean enabled) {
        statusSpinner.setEnabled(enabled);

        // Changing the enabled state does not fire a selection event, so the listener is called by
        // hand to recolour the shown item: grey when the spinner is disabled, the status colour
        // when it is enabled.
        AdapterView.OnItemSelectedListener listener = statusSpinner.getOnItemSelectedListener();
        if (listener != null) {
            listener.onItemSelected(statusSpinner, statusSpinner.getSelectedView(),
                statusSpinner.getSelectedItemPosition(), statusSpinner.getSelectedItemId());
        }

        refreshButton.setClickable(enabled);
        ButtonUtils.setImageButtonEnabled(getContext(), enabled, refreshButton, R.drawable.ic_action_refresh_holo_light);
    }

    private void setupCheckBox() {
        changeStatusCheckBox = (CheckBox) dialogView.findViewById(R.id.order_status_change_checkbox);

        changeStatusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setControlsEnabled(isChecked);
            }
        });

        // The listener only fires on changes, so the controls are set once here from the
        // checkbox's starting state. This call also touches refreshButton, so setupRefreshButton
        // must already have found it.
        setControlsEnabled(changeStatusCheckBox.isChecked());
    }

    private void setupRefreshButton() {
        refreshButton = (ImageButton) dialogView.findViewById(R.id.order_statuses_refresh_btn);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setControlsEnabled only toggles clickability and the icon. This guard therefore
                // stops a load from starting while the controls are off, whether because the
                // checkbox is unticked or because a load is already running.
                if (!refreshButton.isClickable()) {
                    return;
                }

                // The controls stay off until onPostExecute sets them from the checkbox again,
                // which blocks a second refresh from starting while this one runs.
                setControlsEnabled(false);

                statusesTask = new LoadStatusesTask();
                statusesTask.execute();
            }
        });
    }

    private void setupSpinner() {
        statusSpinner = (Spinner) dialogView.findViewById(R.id.order_statuses_spinner);
        populateStatuses();

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getSelectedView can return null, for example when setControlsEnabled invokes
                // this listener before the spinner has laid out a row.
                if (view == null) {
                    return;
                }

                if (!statusSpinner.isEnabled()) {
                    ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.button_disabled_layout));
                    return;
                }

                SpinnerItem selectedItem = (SpinnerItem) parent.getItemAtPosition(position);
                // Each status value maps to its own text colour through SettingsHelper, with black
                // used when no colour is set.
                int color = SettingsHelper.getColor(selectedItem.getValue(), Color.BLACK);

                ((TextView) view).setTextColor(color);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the order that newInstance stored under the same key. Without those arguments,
        // getArguments() would be null.
        order = getArguments().getParcelable("order_key");
        activity = getActivity();

        LayoutInflater factory = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog built below hosts the view.
        dialogView = factory.inflate(R.layout.dialog_products_pickup_finish, null);

        loader = dialogView.findViewById(R.id.order_statuses_loader);
        // The order of these calls matters: setupCheckBox calls setControlsEnabled, which needs
        // both the spinner with its listener and refreshButton to exist already.
        setupSpinner();
        setupRefreshButton();
        setupCheckBox();

        final Dialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.products_list_pickup_done_dialog_title)
            .setView(dialogView)
            .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dismiss();

                    getActivity().onBackPressed();

                    // A status change is sent only when the checkbox is ticked, an item is
                    // selected and the order has an id. Otherwise confirming just closes the
                    // dialog and goes back.
                    if (changeStatusCheckBox.isChecked()
                            && statusSpinner.getSelectedItemPosition() != Spinner.INVALID_POSITION
                            && !TextUtils.isEmpty(order.getId_order())) {

                        // The task reads the selected spinner item in its field initializer, so
                        // the selection is captured here on the UI thread while the task is being
                        // built.
                        ChangeStatusTask statusTask = new ChangeStatusTask();
                        statusTask.execute();
                    }

                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dismiss();
                }
            })
            .create();

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Cancelling a refresh that is still running makes onCancelled run instead of
        // onPostExecute. The finished refresh then neither writes statuses nor touches the spinner
        // after the view is gone.
        if (statusesTask != null) {
            statusesTask.cancel(true);
        }

        super.onDestroyView();
    }

    /**
     * Fetches the store's order statuses with the get_orders_statuses call. The ModuleConnector is
     * set to show its own error dialog, and StringUtils turns the reply into a JSON array.
     */
    private class LoadStatusesTask extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("call_function", "get_orders_statuses");

            ModuleConnector task = new ModuleConnector();
            task.setActivity(getActivity());
            task.setModule(MainApp.getInstance().getCurrentConnection());
            task.setParams(params);
            task.setShowErrorDialog(true);

            ApiResponse response = task.execute();

            return StringUtils.toJsonArray(response);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Undoes the swap of loader and refresh button that onPreExecute made.
            loader.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            refreshButton.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONArray responce) {
            // The check time is stored only when a response came back, so a failed fetch is
            // tried again.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            long lastCheck = calendar.getTimeInMillis();
            int connectionId = MainApp.getInstance().getCurrentConnection().id;

            PreferenceController pc = new PreferenceController(getContext());
            if (responce != null) {
                // The key includes the connection id, so each store keeps its own last check time.
                pc.removeKey("last_statuses_check_" + connectionId);
                pc.putLong("last_statuses_check_" + connectionId, lastCheck);
            }

            // Controls follow the checkbox before branching, so both outcomes unlock them when it
            // is ticked.
            setControlsEnabled(changeStatusCheckBox.isChecked());

            // A null or empty array counts as a failure: error 1555565 is shown through
            // ErrorHandler, and the stored statuses are left unchanged.
            if (responce == null || responce.length() <= 0) {
                ErrorHandler errorHandler = new ErrorHandler(getContext(), getActivity());
                errorHandler.showError(1555565);

                loader.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            } else {

                List<ContentValues> statuses = new ArrayList<>();
                // Each element becomes one row tagged with the connection id, with st_id as the
                // code and st_name as the name. An element missing either field is logged and
                // skipped, and the rest are still kept.
                for (int i = 0; i < responce.length(); i++) {
                    try {
                        JSONObject jnames = responce.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("conn_id", connectionId);
                        values.put("code", jnames.getString("st_id"));
                        values.put("name", jnames.getString("st_name"));

                        statuses.add(values);

                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }

                StoreStatusDao statusDao = new StoreStatusDao(getContext());

                // Deleting first makes the insert a full replacement of this connection's list. If
                // every element was skipped, the connection is left with no stored statuses.
                statusDao.deleteStoreStatuses(connectionId);
                statusDao.insertStoreStatuses(statuses);

                populateStatuses();

                loader.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the chosen status for the order as a change_status action, with notify_customer set to
     * "0" and an empty comment, then applies the reply to the local order.
     */
    private class ChangeStatusTask extends AsyncTask<Void, Void, ApiResponse> {

        private SpinnerItem selectedStatus = (SpinnerItem) statusSpinner.getSelectedItem();

        @Override
        protected ApiResponse doInBackground(Void... params) {
            RequestParams taskParams = new RequestParams();
            taskParams.put("call_function", "set_order_action");
            taskParams.put("order_id", order.getId_order());
            taskParams.put("new_status", selectedStatus.getValue());
            taskParams.put("action", "change_status");
            taskParams.put("notify_customer", "0");
            taskParams.put("change_order_status_comment", "");

            ModuleConnector task = new ModuleConnector();
            task.setActivity(getActivity());
            task.setModule(MainApp.getInstance().getCurrentConnection());
            task.setParams(taskParams);
            task.setShowErrorDialog(true);

     	    return task.execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
  	    }

        @Override
        protected void onPostExecute(ApiResponse result) {

            // Error code 1555578 ends the handling with no toast and no change to the order.
            if (result.errorCode == 1555578) {
                return;
            }

            //update order
            String statusCode = selectedStatus.getValue();
            String statusName = selectedStatus.getName();
            // The local order takes the new status only when the reply reports success.

            if (result.json == null) {
                // The dialog may already be detached, since the positive button dismissed it, so
                // the toast is shown only while a context is still available.
                if (getContext() != null) {
                    showToast2(getContext().getResources().getString(R.string.err_operation_error));
                }
                return;
            }

            try {
                // A success key updates the local order and hands it to the OrderDetailsFragment
                // found by tag in the app-wide FragmentManager, so that screen shows the new
                // status.
                if (result.json.has("success")) {
                    order.setStatus_code(statusCode);
                    order.setOrd_status(statusName);
                    FragmentManager manager = MainApp.getInstance().getFragmentManager();
                    if (manager != null) {
                        OrderDetailsFragment orderFragment = (OrderDetailsFragment) manager.findFragmentByTag("OrderDetailsFragment");
                        if (orderFragment != null) {
                            orderFragment.onOrderLoaded(order);
                        }
                    }
                    // Uses the activity captured in onCreateDialog rather than getContext(), which
                    // this branch does not check.
                    showToast2(activity.getResources().getString(R.string.msg_operation_completed));
                } else if (result.json.has("error")) {
                    // An error key shows its message when the message is non-empty. A reply with
                    // neither key shows nothing at all.
                    String errormsg = result.json.getString("error");
                    if (!errormsg.isEmpty()) {
                        showToast2(errormsg);
                    }
                }
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }
    }

    /**
     * Stores the order under "order_key", the key onCreateDialog reads it back from. The dialog
     * should be created through this method so that the arguments exist.
     */
    public static OrderStatusDialog newInstance(OrderModel order) {
        OrderStatusDialog frag = new OrderStatusDialog();
        Bundle args = new Bundle();
        args.putParcelable("order_key", order);
        frag.setArguments(args);

        return frag;
    }
}
