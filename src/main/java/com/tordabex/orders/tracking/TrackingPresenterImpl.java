/*
 * Runs the tracking screen's three background jobs on AsyncTask and reports every outcome through
 * TrackingView callbacks on the main thread. Building options and the two network calls happen in
 * doInBackground, while views, preferences and the status table are touched only in onPreExecute
 * or onPostExecute. Syncing fetches the statuses for the current connection, replaces that
 * connection's stored rows, then calls loadWidgets again to rebuild the options. Saving sends the
 * tracking number first and changes the order status only when asked and when that first call
 * reported no error.
 */
package com.tordabex.orders.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ProductApi;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.OptionsHelper;
import com.tordabex.utils.StringUtils;
import com.tordabex.widgets.SpinnerItem;

import com.tordabex.utils.ErrorLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackingPresenterImpl implements TrackingPresenter {

    /**
     * Context and Resources are taken once from the fragment at construction and reused by every
     * callback, including toast texts and the status DAO.
     */
    private Context context;
    private Resources resources;
    private TrackingView view;

    /**
     * The view must be a TrackingFragment that already has a context, since it is cast here and
     * getContext is read at once.
     */
    TrackingPresenterImpl(TrackingView view) {
        this.view = view;
        this.context = ((TrackingFragment)view).getContext();
        this.resources = context.getResources();
    }

    @Override
    public void loadWidgets() {
        new AsyncTask<Void, Void, SpinnerItem[]>() {

            @Override
            protected SpinnerItem[] doInBackground(Void... integers) {
                // Runs off the main thread; the options reach the view in onPostExecute.
                return OptionsHelper.buildOptions(((TrackingFragment) view).getContext());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                view.showLoading();
            }

            @Override
            protected void onPostExecute(SpinnerItem[] options) {
                super.onPostExecute(options);
                // showWidgets comes before onWidgetsLoaded, so the view already has its options
                // when told loading is done.
                view.showWidgets(options);
                view.onWidgetsLoaded();
                view.hideLoading();
            }
        }.execute();
    }

    @Override
    public void syncStatuses() {
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                RequestParams params = new RequestParams();
                // Asks the module for its order status list; each element is expected to carry
                // "st_id" and "st_name".
                params.put("call_function", "get_orders_statuses");

                ModuleConnector connector = new ModuleConnector();
                connector.setActivity(((TrackingFragment) view).getActivity());
                connector.setModule(MainApp.getInstance().getCurrentConnection());
                connector.setParams(params);
                connector.setUseSslFallback(true);

                return StringUtils.toJsonArray(connector.execute());
            }

            @Override
            protected void onPreExecute() {
                view.showLoading();
                view.showStatusesLoading();
            }

            @Override
            protected void onPostExecute(JSONArray statuses) {
                // The check time is stored only when something came back, so a failed fetch is
                // tried again. For example, connection id 3 gives "last_statuses_check_3".
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                long lastCheck = c.getTimeInMillis();

                // The connection id is read here, when the result arrives, and keys both the
                // preference and the stored rows.
                int connectionId = MainApp.getInstance().getCurrentConnection().id;
                PreferenceController preferenceController = new PreferenceController(context);
                if (statuses != null) {
                    preferenceController.removeKey("last_statuses_check_" + connectionId);
                    preferenceController.putLong("last_statuses_check_" + connectionId, lastCheck);
                }

                // An empty but non-null array still records the check time, yet takes the error
                // branch below and leaves stored statuses untouched.
                if (statuses != null && statuses.length() > 0) {
                    List<ContentValues> values = new ArrayList<>();

                    // An element missing either key is logged and skipped, while the rest are
                    // still saved.
                    for (int i = 0; i < statuses.length(); i++) {
                        try {
                            JSONObject status = statuses.getJSONObject(i);
                            ContentValues ctValue = new ContentValues();
                            ctValue.put("conn_id", connectionId);
                            ctValue.put("code", status.getString("st_id"));
                            ctValue.put("name", status.getString("st_name"));
                            values.add(ctValue);
                        } catch (JSONException e) {
                            ErrorLogger.logException(e);
                        }
                    }

                    StoreStatusDao dao = new StoreStatusDao(context);
                    // Delete then insert swaps in the new list for this connection only; if every
                    // element was skipped, the connection is left with no stored statuses.
                    dao.deleteStoreStatuses(connectionId);
                    dao.insertStoreStatuses(values);

                    // Reload the widgets
                    loadWidgets();
                    // Runs at once, without waiting for the reload started above, which brings its
                    // own showLoading and hideLoading.
                    view.hideLoading();
                    view.onStatusesSaved();
                } else {
                    // Report that no statuses were returned
                    new ErrorHandler(context, ((TrackingFragment) view).getActivity()).showError(1555565);
                    view.hideLoading();
                    view.onStatusesSaved();
                }
            }

        }.execute();
    }

    @Override
    public void saveTrackingNumber(final String orderId, final String trackingNumber, final String newStatus, final boolean notifyCustomer, final boolean changeStatus) {
        // Save tracking number
        new AsyncTask<Void, Void, ArrayList<ApiResponse>>() {

            @Override
            protected ArrayList<ApiResponse> doInBackground(Void... voids) {

                // Index 0 always holds the tracking update response; index 1 exists only when a
                // status change was requested and index 0 had no error.
                ArrayList<ApiResponse> responses = new ArrayList<>();
                // Update order tracking number
                responses.add(ProductApi.getInstance().updateTrackNumber(orderId, trackingNumber, ((TrackingFragment) view).getActivity(), notifyCustomer));

                if(changeStatus) {
                    // Only update the order status if the tracking got saved
                    if(!responses.get(0).hasError()) {
                        // onPostExecute reads only index 0, so this response does not affect the
                        // toasts.
                        ApiResponse resp = ProductApi.getInstance().changeOrderStatus(orderId, newStatus, ((TrackingFragment) view).getActivity());
                        responses.add(resp);
                    }
                }

                return responses;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                view.showSaving();
            }

            @Override
            protected void onPostExecute(ArrayList<ApiResponse> responses) {
                // Don't execute if destroyed
                if(view == null)
                    return;

                // The saving indicator is hidden and onTrackingSaved fires before any result
                // check, so the view gets both on every outcome, including the early returns
                // below.
                view.hideSaving();

                // Call back the view
                view.onTrackingSaved();

                // Check if operation was interrupted
                if (responses.get(0).errorCode == 1555578) {
                    return;
                }

                // No JSON body gives the retry message and skips the success and mail checks.
                if(responses.get(0).json == null) {
                    view.showToast(resources.getString(R.string.err_saving_tracking_number_try));
                    return;
                }

                try {
                    // "success" must be the string "true"; otherwise a non-empty "error" is shown
                    // verbatim, and anything else falls back to the generic failure message.
                    if (responses.get(0).json.has("success") && responses.get(0).json.getString("success").equals("true")) {
                        view.showToast(resources.getString(R.string.saving_tracking_number_success));
                    } else if (responses.get(0).json.has("error") && responses.get(0).json.getString("error").length() > 0) {
                        view.showToast(responses.get(0).json.getString("error"));
                    } else {
                        view.showToast(resources.getString(R.string.err_saving_tracking_number));
                    }

                    // A non-empty "mail_sent_error" adds a second toast after the first. The text
                    // is the email error label, a space and the code, plus a detail for 205 to
                    // 208; for example "206" gives the label, " 206: " and the SMTP-settings hint,
                    // while any other code shows label and code alone.
                    if (responses.get(0).json.has("mail_sent_error") && responses.get(0).json.getString("mail_sent_error").length() > 0) {
                        String errorCode = responses.get(0).json.getString("mail_sent_error");
                        String errorMsg = resources.getString(R.string.email_sending_error) + " " + errorCode;

                        switch (errorCode) {
                            // We had error(s) sending the email(s). Display them
                            case "205":
                                errorMsg += ": " + resources.getString(R.string.err_invalid_server_port) + " " + resources.getString(R.string.err_check_smtp_settings);
                                break;
                            case "206":
                                errorMsg += ": " + resources.getString(R.string.err_check_smtp_settings);
                                break;
                            case "207":
                                errorMsg += ": " + resources.getString(R.string.unknown_php_mail_error);
                                break;
                            case "208":
                                errorMsg += ": " + resources.getString(R.string.err_check_smtp_settings);
                                break;
                        }
                        view.showToast(errorMsg);
                    }
                } catch (JSONException e) {
                    // A JSONException here is only logged, so a toast already shown stays and
                    // later ones are skipped.
                    ErrorLogger.logException(e);
                }
            }
        }.execute();
    }
}
