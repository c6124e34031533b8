/*
 * Dialog that starts printing an order's PDF invoice and can change the order's status on the
 * store in the same step. A preferences file named after the current connection's store URL
 * remembers the last chosen status code and whether the change-status checkbox was ticked, so the
 * dialog reopens with the same choices. The refresh button runs LoadStatusesTask, which fetches
 * the status list, replaces the locally stored statuses for this connection and rebuilds the
 * spinner. On Print, SetStatusTask sends the chosen status and, on success, updates the order
 * object and notifies the fragment tagged "OrderDetailsFragment". setOrder must be called before
 * the dialog is shown, because creating the dialog reads the order.
 */
package com.tordabex.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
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
import com.tordabex.pickup.LabeledItemSpinnerAdapter;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.ui.OrderCallback;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.OptionsHelper;
import com.tordabex.utils.OrderPdfHelper;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;
import com.tordabex.widgets.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ChangeStatusDialog extends BaseDialogFragment {
  /**
   * Order being printed and updated; it is set through setOrder and changed in place by
   * SetStatusTask once the store confirms a new status.
   */
  private OrderModel order;
  /**
   * Per-store preferences opened in onCreateDialog; they are null until then, so the helpers below
   * only run after it.
   */
  private SharedPreferences prefs;
  private View loader;
  private Spinner statusSpinner;
  private CheckBox changeStatusCheckbox;
  private View dialogView;

  /**
   * Latest status fetch; each refresh click replaces it with a new task.
   */
  private LoadStatusesTask statusesTask;
  private ImageButton refreshButton;
  private Activity activity;

  /**
   * Rebuilds the spinner from OptionsHelper's option list and selects a code. The code remembered
   * from a previous Print wins, and the order's own status code is used only when nothing was
   * remembered. For example, if the last Print stored one code and this order has a different one,
   * the stored code is preselected.
   */
  private void populateStatusSpinner() {
    SpinnerItem[] linearOptions = OptionsHelper.buildOptions(getContext());
    statusSpinner.setAdapter(new LabeledItemSpinnerAdapter(getContext(), linearOptions));

    String savedStatus = prefs.getString("status_code", "");
    String code = savedStatus;
    if (TextUtils.isEmpty(savedStatus)) {
      code = order.getStatus_code();
    }
    statusSpinner.setSelection(OptionsHelper.findOptionIndex(code, linearOptions));
  }

  /**
   * Enables or disables the spinner and the refresh button together. Changing the enabled state
   * does not fire a selection event, so the item-selected listener is called by hand to repaint
   * the selected text grey or in its status colour.
   */
  private void setControlsEnabled(boolean enabled) {
    statusSpinner.setEnabled(enabled);
    AdapterView.OnItemSelectedListener listener = statusSpinner.getOnItemSelectedListener();
    if (listener != null) {
      listener.onItemSelected(statusSpinner, statusSpinner.getSelectedView(), statusSpinner.getSelectedItemPosition(), statusSpinner.getSelectedItemId());
    }

    // The refresh click handler checks isClickable, so this flag also acts as its on/off switch
    // while a fetch is running.
    refreshButton.setClickable(enabled);
    ButtonUtils.setImageButtonEnabled(getContext(), enabled, refreshButton, R.drawable.ic_action_refresh_holo_light);
  }

  /**
   * Restores the remembered checkbox state, then applies it once directly, because setChecked runs
   * here before the listener is attached.
   */
  private void setupCheckbox() {
    changeStatusCheckbox = (CheckBox) dialogView.findViewById(R.id.order_status_change_checkbox);
    boolean isChecked = prefs.getBoolean("checkbox_change_order_status", false);
    changeStatusCheckbox.setChecked(isChecked);
    changeStatusCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        setControlsEnabled(b);
      }
    });
    setControlsEnabled(changeStatusCheckbox.isChecked());
  }

  private void setupRefreshButton() {
    refreshButton = (ImageButton) dialogView.findViewById(R.id.order_statuses_refresh_btn);
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Ignores clicks while the controls are disabled, for example when the checkbox is off or
        // a fetch is already running.
        if (!refreshButton.isClickable()) {
          return;
        }
        // Locks the controls until LoadStatusesTask.onPostExecute re-enables them according to the
        // checkbox.
        setControlsEnabled(false);

        statusesTask = new LoadStatusesTask();
        statusesTask.execute();
      }
    });
  }

  private void setupStatusSpinner() {
    statusSpinner = (Spinner) dialogView.findViewById(R.id.order_statuses_spinner);
    populateStatusSpinner();

    statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The view can be null when no row has been rendered yet, as when setControlsEnabled calls
        // this before layout.
        if (view == null) {
          return;
        }

        // A disabled spinner shows the selection in the disabled colour; otherwise the text takes
        // the colour configured for the selected status code, defaulting to black.
        if (!statusSpinner.isEnabled()) {
          ((TextView)view).setTextColor(ContextCompat.getColor(getContext(), R.color.button_disabled_layout));
        } else {
          ((TextView)view).setTextColor(SettingsHelper.getColor(((SpinnerItem) adapterView.getItemAtPosition(i)).getValue(), Color.BLACK));
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
  }

  @Override
  public @NonNull
  Dialog onCreateDialog(Bundle savedInstanceState) {
    activity = getActivity();
    prefs = activity.getSharedPreferences("save_print_status_" + MainApp.getInstance().getCurrentConnection().storeUrl, Context.MODE_PRIVATE);

    dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_print, null);
    loader = dialogView.findViewById(R.id.order_statuses_loader);
    // Order matters: setupCheckbox calls setControlsEnabled, which touches both the spinner and
    // the refresh button, so both must exist first.
    setupStatusSpinner();
    setupRefreshButton();
    setupCheckbox();

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.change_order_status_and_print_invoice)
        .setView(dialogView)
        .setPositiveButton(R.string.print, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // The dialog closes before printing starts; printing uses the order id and the current
            // activity.
            dismiss();
            OrderPdfHelper.getInstance().startPrint(order.getOrderId(), getActivity(), getActivity());

            // A status change is sent only when the checkbox is ticked and the spinner has a
            // selection; an empty spinner skips the request.
            if (changeStatusCheckbox.isChecked() && statusSpinner.getSelectedItem() != null) {
              new SetStatusTask().execute();
              // The status code is written only on this branch; the checkbox state is always stored.
              prefs.edit()
                  .putString("status_code", ((SpinnerItem) statusSpinner.getSelectedItem()).getValue())
                  .apply();
            }
            prefs.edit()
                .putBoolean("checkbox_change_order_status", changeStatusCheckbox.isChecked())
                .apply();
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dismiss();
          }
        }).create();
  }

  public void setOrder(OrderModel order) {
    this.order = order;
  }

  /**
   * Sends the chosen status to the store for the current order, without notifying the customer and
   * with an empty comment.
   */
  private class SetStatusTask extends AsyncTask<Void, Void, ApiResponse> {
    private SpinnerItem status;

    /**
     * Reads the selection on the UI thread at Print time, so the background request uses that
     * status even after the dialog has gone.
     */
    public SetStatusTask() {
      this.status = (SpinnerItem) statusSpinner.getSelectedItem();
    }

    @Override
    protected ApiResponse doInBackground(Void... args) {
      RequestParams params = new RequestParams();
      params.put("call_function", "set_order_action");
      params.put("order_id", order.getId_order());
      params.put("new_status", status.getValue());
      params.put("action", "change_status");
      params.put("notify_customer", "0");
      params.put("change_order_status_comment", "");

      ModuleConnector connector = new ModuleConnector();
      connector.setActivity(getActivity());
      connector.setModule(MainApp.getInstance().getCurrentConnection());
      connector.setParams(params);
      // The connector is asked to show its own error dialog; this task only adds the toasts
      // handled in onPostExecute.
      connector.setShowErrorDialog(true);

      return connector.execute();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
      // A response with this error code ends handling silently.
      if (response.errorCode == 1555578) {
        return;
      }

      // The local order takes the new status only when the body reports success.
      if (response.json == null) {
        if (getContext() != null) {
          showToast2(getContext().getResources().getString(R.string.err_operation_error));
        }
        return;
      }

      try {
        if (response.json.has("success")) {
          String code = status.getValue();
          String name = status.getName();
          order.setStatus_code(code);
          order.setOrd_status(name);
          // The details screen is looked up by tag and must implement OrderCallback; if no such
          // fragment is found, only the order object changes.
          FragmentManager manager = MainApp.getInstance().getFragmentManager();
          if (manager != null) {
            OrderCallback callback = (OrderCallback) manager.findFragmentByTag("OrderDetailsFragment");
            if (callback != null) {
              callback.onOrderLoaded(order);
            }
          }

        } else if (response.json.has("error")) {
          String message = response.json.getString("error");
          if (!message.isEmpty()) {
            showToast2(message);
          }
        }
      } catch (JSONException e) {
        Timber.e(e);
      }
    }
  }

  /**
   * Downloads the store's order statuses, caches them per connection and refreshes the spinner; a
   * loader replaces the refresh button while it runs.
   */
  private class LoadStatusesTask extends AsyncTask<Void, Void, JSONArray> {
    @Override
    protected JSONArray doInBackground(Void... params) {
      RequestParams requestParams = new RequestParams();
      requestParams.put("call_function", "get_orders_statuses");

      ModuleConnector connector = new ModuleConnector();
      connector.setActivity(getActivity());
      connector.setModule(MainApp.getInstance().getCurrentConnection());
      connector.setParams(requestParams);
      connector.setShowErrorDialog(true);

      // A null array is treated below as a failed fetch.
      return StringUtils.toJsonArray(connector.execute());
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      loader.setVisibility(View.GONE);
      refreshButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPreExecute() {
      refreshButton.setVisibility(View.GONE);
      loader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(JSONArray result) {
      // The check time is recorded only when a result came back, so a failed fetch is tried again.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date());
      long time = calendar.getTimeInMillis();
      int connid = MainApp.getInstance().getCurrentConnection().id;

      PreferenceController preferences = new PreferenceController(getContext());
      if (result != null) {
        // The old timestamp is removed before the new one is written under the same per-connection
        // key.
        preferences.removeKey("last_statuses_check_" + connid);
        preferences.putLong("last_statuses_check_" + connid, time);
      }

      // Re-enables the controls only if the checkbox is still ticked.
      setControlsEnabled(changeStatusCheckbox.isChecked());

      if (result != null && result.length() > 0) {
        List<ContentValues> items = new ArrayList<>();
        // Each entry needs st_id and st_name; an entry missing either is logged and skipped while
        // the rest are kept.
        for (int i = 0; i < result.length(); i++) {
          try {
            JSONObject item = result.getJSONObject(i);
            ContentValues status = new ContentValues();
            status.put("conn_id", connid);
            status.put("code", item.getString("st_id"));
            status.put("name", item.getString("st_name"));
            items.add(status);
          } catch (JSONException e) {
            Timber.e(e);
          }
        }

        StoreStatusDao dao = new StoreStatusDao(getContext());
        // Deleting before inserting replaces this connection's cached list instead of adding to
        // it; if every entry was skipped, the cache ends up empty.
        dao.deleteStoreStatuses(connid);
        dao.insertStoreStatuses(items);

        // Rebuilds the spinner so the new list appears with the remembered or current code
        // selected.
        populateStatusSpinner();
        loader.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
      } else {
        new ErrorHandler(getContext(), getActivity()).showError(1555565);
        loader.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
      }
    }
  }
}
