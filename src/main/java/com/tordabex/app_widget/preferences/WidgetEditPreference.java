/*
 * Configures a home-screen statistics widget, either when it is added or when it is edited. An
 * intent action other than "edit widget click" means a new widget: the id comes from the extras
 * and the preview card is hidden. That action means editing: the saved connection, title, period,
 * status filter and colour are loaded from "Widget_Prefs_<widgetId>", and spinner, filter and
 * update changes request fresh statistics through a WidgetEditPresenter, which then fills the
 * preview via the view callbacks. The add/save button writes the settings back to that file and
 * broadcasts a "refresh widget" intent to MobileAssistantWidgetMain.
 */
package com.tordabex.app_widget.preferences;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.BaseActivity;
import com.tordabex.app_widget.StatsDateRangeBuilder;
import com.tordabex.app_widget.widget.MobileAssistantWidgetMain;
import com.tordabex.connection.Connection;
import com.tordabex.connection.RequestParams;
import com.tordabex.connection.dialog.OrdersStatusesDialog;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.utils.ColorUtils;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.StringUtils;
import com.tordabex.widgets.SpinnerItem;
import com.caladbolg.Caladbolg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import timber.log.Timber;

public class WidgetEditPreference extends BaseActivity implements OrdersStatusesDialog.StatusesCallback, WidgetEditView, Caladbolg.ColorPickerCallback {

    /**
     * Items shown in the connection spinner. Index 0 is a placeholder that cannot be picked in the
     * dropdown and keeps the add button disabled.
     */
    private SpinnerItem[] connections;
    /**
     * True only when the activity was started with the "edit widget click" action; only then do
     * spinner changes trigger statistics requests.
     */
    private boolean editMode = false;

    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;

    private Button addWidgetButton;
    private Button filterButton;
    /**
     * Order-status filter for the current connection; an empty string means no filter, and the
     * "-1" sent for all statuses is stored as empty.
     */
    private String statusesFilter;
    private View colorButton;
    private EditText titleEdit;
    private CardView widgetCard;
    private Spinner connectionSpinner;
    private Spinner periodSpinner;

    private TextView configNameText;
    private TextView countOrdersText;
    private TextView countCustomersText;
    private TextView totalSalesText;
    private TextView selectedPeriodText;
    private TextView lastUpdateText;
    private ImageButton updateButton;
    private ProgressBar progressBar;

    private ArrayAdapter<SpinnerItem> connectionAdapter;
    private String colorHex; //example '#ff00ff'
    private int widgetId = 0;
    private ProgressDialog progressDialog;
    /**
     * Stays -1 until a saved connection is read in edit mode or one is picked in the spinner.
     */
    private int connectionId = -1;
    private StatsUpdater statsUpdater;
    private Connection connection;
    /**
     * Row index highlighted in the dropdown; getDropDownView compares each row against it.
     */
    private int selectedConnectionPos = -1;
    /**
     * Title shown on the preview card by updateStats and showStatsError.
     */
    private String connectionName;

    @Override
    public void close() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        initViews();
        progressDialog = new ProgressDialog(this);
        titleEdit = (EditText) findViewById(R.id.etWidgetTitle);
        filterButton = (Button) findViewById(R.id.btnFilterOrders);
        periodSpinner = (Spinner) findViewById(R.id.date_period);
        addWidgetButton = (Button) findViewById(R.id.add_widget);
        colorButton = findViewById(R.id.btn_background_colors_settings);
        widgetCard = (CardView) findViewById(R.id.widget);
        connectionSpinner = (Spinner) findViewById(R.id.spinnerConn);

        configNameText = (TextView) findViewById(R.id.config_name);
        countOrdersText = (TextView) findViewById(R.id.count_orders);
        countCustomersText = (TextView) findViewById(R.id.count_customers);
        totalSalesText = (TextView) findViewById(R.id.total_sales);
        selectedPeriodText = (TextView) findViewById(R.id.selected_period);
        lastUpdateText = (TextView) findViewById(R.id.last_update);

        updateButton = (ImageButton) findViewById(R.id.updateWidgetImageButton);
        progressBar = (ProgressBar) findViewById(R.id.updateWidgetProgressBar);

        String action = getIntent().getAction();
        // Any action other than the edit one is treated as the add-widget flow.
        if (!action.equals("edit widget click")) {
            findViewById(R.id.widget_include).setVisibility(View.GONE);
            // Get information about widget
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                widgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // finish() only marks the activity to close; the rest of onCreate still runs.
                finish();
            }
            prefs = getSharedPreferences("Widget_Prefs_" + widgetId, Context.MODE_PRIVATE);
            colorHex = prefs.getString("widget_color", "#c4000000");
            prefsEditor = prefs.edit();
        } else {
            addWidgetButton.setText(R.string.btn_save);
            editMode = true;
            widgetId = getIntent().getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            prefs = getSharedPreferences("Widget_Prefs_" + widgetId, Context.MODE_PRIVATE);
            // Also moves an id stored under the older per-widget key to the common key.
            connectionId = readConnectionId(prefs, widgetId);
            ConnectionRepository connectionRepository = new ConnectionRepository(this);
            connectionRepository.open();
            connection = connectionRepository.getConnectionById(connectionId);
            // The preview is titled with the saved store until another one is picked.
            connectionName = connection != null ? connection.title : null;
            prefsEditor = prefs.edit();
            titleEdit.setText(prefs.getString("widget_title", ""));
            periodSpinner.setSelection(prefs.getInt("widget_date_period", 0));
            // The status filter is stored per connection inside the widget's own file, under
            // "orders_statuses_<connectionId>", the same key OrdersStatuses writes.
            statusesFilter = prefs.getString("orders_statuses_" + connectionId, "");
            if (TextUtils.isEmpty(statusesFilter)) {
                filterButton.setText(getString(R.string.wg_all));
            } else {
                filterButton.setText(buildStatusesLabel(statusesFilter));
            }
            colorHex = prefs.getString("widget_color", "#c4000000");
            // colorHex must be an "#AARRGGBB" or "#RRGGBB" string, the forms Color.parseColor
            // accepts.
            widgetCard.setCardBackgroundColor(Color.parseColor(colorHex));
        }
        // Created after connectionId is known, so in edit mode the presenter starts with the saved
        // store.
        statsUpdater = new WidgetEditPresenter(this, widgetId, connectionId);
        statsUpdater.refresh();
        progressDialog.setMessage(getResources().getString(R.string.wg_loading));
        connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parents, View view, int pos, long id) {
                // Position 0 is the placeholder, so it only disables the add button.
                if (pos != 0) {
                    int connectId = StringUtils.toInt(connections[pos].getValue());
                    // The connection and filter are reloaded only when the id really changes, so
                    // reselecting the same store keeps a filter picked but not yet saved.
                    if (WidgetEditPreference.this.connectionId != connectId) {
                        WidgetEditPreference.this.connectionId = connectId;
                        connectionName = connections[pos].getName();
                        ConnectionRepository connectionRepository = new ConnectionRepository(WidgetEditPreference.this);
                        connectionRepository.open();
                        connection = connectionRepository.getConnectionById(connectionId);
                        statusesFilter = prefs.getString("orders_statuses_" + connectionId, "");
                        if (editMode) {
                            statsUpdater.requestStats(buildStatsRequest());
                        }

                        if (TextUtils.isEmpty(statusesFilter)) {
                            filterButton.setText(getString(R.string.wg_all));
                        } else {
                            filterButton.setText(buildStatusesLabel(statusesFilter));
                        }
                    }
                    addWidgetButton.setEnabled(true);
                } else {
                    addWidgetButton.setEnabled(false);
                }
                // The dropdown rows are coloured from selectedConnectionPos, so they are redrawn
                // only when it changes.
                if (selectedConnectionPos != pos) {
                    selectedConnectionPos = pos;
                    connectionAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parents) {
            }
        });
        // An existing dialog found by tag is shown again instead of being added twice. The
        // connection is re-read on each click, and with none selected nothing opens.
        filterButton.setOnClickListener(v -> {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("WidgetOrdersStatusesDialog");
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            ConnectionRepository connectionRepository = new ConnectionRepository(this);
            connectionRepository.open();
            connection = connectionRepository.getConnectionById(connectionId);
            if (fragment == null) {
                if (connection == null) {
                    return;
                }
                OrdersStatusesDialog dialog = new OrdersStatusesDialog();
                dialog.connection = connection;
                dialog.widgetId = widgetId;
                fragmentTransaction.add(dialog, "WidgetOrdersStatusesDialog");
            } else {
                fragmentTransaction.show(fragment);
            }
            fragmentTransaction.commit();
        });

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (editMode)
                    statsUpdater.requestStats(buildStatsRequest());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // An empty title falls back to the selected spinner item's name.
        addWidgetButton.setOnClickListener(v -> {
            if (titleEdit.getText().toString().equals("")) {
                prefsEditor.putString("widget_title", connections[connectionSpinner.getSelectedItemPosition()].getName());
            } else {
                prefsEditor.putString("widget_title", titleEdit.getText().toString());
            }

            prefsEditor.putString("widget_conn_config", String.valueOf(connectionId));
            prefsEditor.putInt("widget_date_period", periodSpinner.getSelectedItemPosition());
            prefsEditor.putString("widget_color", colorHex);
            prefsEditor.putString("orders_statuses_" + connectionId, statusesFilter);
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // broadcast below already sees the new values in this process.
            prefsEditor.apply();

            // A configuration activity must return RESULT_OK with the widget id for a newly added
            // widget to be kept; editing needs no result.
            if (!editMode) {
                // Put widget's ID to result intent
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
            }

            // The provider class is found by name. If the lookup fails, the error is logged and the
            // screen still closes.
            String configClassName = MobileAssistantWidgetMain.class.getName();

            try {
                Intent intent = new Intent(this, Class.forName(configClassName));

                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                intent.setAction("refresh widget");

                // Send new parameters to widget via broadcast
                sendBroadcast(intent);

            } catch (ClassNotFoundException e) {
                Timber.e(e);
            }
            finish();
        });

        updateButton.setOnClickListener(view -> statsUpdater.requestStats(buildStatsRequest()));

        // Same tag-based reuse as the filter dialog; the picker starts at the current colorHex.
        colorButton.setOnClickListener(v -> {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("caladbolg");
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            if (fragment == null) {
                Caladbolg dialog = Caladbolg.getInstance(Color.parseColor(colorHex));
                fragmentTransaction.add(dialog, "caladbolg");
            } else {
                fragmentTransaction.show(fragment);
            }
            fragmentTransaction.commit();
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing a still-visible dialog before the activity goes away avoids a leaked window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Returns the "all" label when no connection is set, and null when no statuses are cached for
     * the store or the filter is empty or "-1". Otherwise it joins the names whose "code"
     * StringUtils.isInList finds in the filter: if codes 1 and 3 match names A and C, the result
     * is "A, C".
     */
    private String buildStatusesLabel(String statuses) {
        String statusesBtn = getString(R.string.wg_all);
        if (connection == null) {
            return statusesBtn;
        }
        StoreStatusDao storeStatusDao = new StoreStatusDao(this);

        List<ContentValues> statusesArray = storeStatusDao.loadStoreStatuses(connection.id);
        if (statusesArray == null || statusesArray.size() <= 0
                || statuses == null || statuses.length() <= 0 || statuses.equals("-1")) {
            return null;
        }
        statusesBtn = "";
        for (int i = 0; i < statusesArray.size(); i++) {
            ContentValues status = statusesArray.get(i);
            if (StringUtils.isInList(status.get("code").toString(), statuses)) {
                statusesBtn += status.get("name").toString() + ", ";
            }
        }

        if (statusesBtn.length() > 0) {
            // Removes the trailing ", " left by the loop.
            statusesBtn = statusesBtn.substring(0, statusesBtn.length() - 2);
        }
        return statusesBtn;
    }

    /**
     * For widget 7, a value "4" under "widget_conn_config7" is copied to "widget_conn_config", the
     * old key is removed, and 4 is returned. Without it the common key is read, defaulting to 0.
     */
    private int readConnectionId(SharedPreferences prefs, int appWidgetId) {
        int result = Integer.valueOf(prefs.getString("widget_conn_config" + appWidgetId, "0"));
        if (result > 0) {
            // move the id from the old per-widget key to the common key
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("widget_conn_config", String.valueOf(result));
            editor.remove("widget_conn_config" + appWidgetId);
            editor.apply();
        } else {
            result = Integer.valueOf(prefs.getString("widget_conn_config", "0"));
        }
        return result;
    }

    @Override
    public void showConnections(SpinnerItem[] list) {
        connections = list;
        // getDropDownView passes null as convertView so every row is built fresh and a recycled
        // row's background never carries over. isEnabled keeps the placeholder at 0 from being
        // chosen.
        connectionAdapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, list) {
            @Override
            public View getDropDownView(int index, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(index, null, parent);
                if (index == 0) {
                    TextView label = (TextView) view;
                    label.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gray600));
                }
                if (index == selectedConnectionPos) {
                    view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.list_pressed_true));
                } else {
                    view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        };
        connectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectionSpinner.setAdapter(connectionAdapter);
        // Every item value, the placeholder included, must parse as an int. If several items share
        // the saved id, the last one stays selected; setSelection(i, false) skips the animation.
        if (editMode && connection != null && connectionAdapter.getCount() != 0) {
            for (int i = 0; i < list.length; i++) {
                if (Integer.parseInt(list[i].getValue()) == connection.id) {
                    connectionSpinner.setSelection(i, false);
                }
            }
        } else {
            connectionSpinner.setSelection(0);
        }
    }

    @Override
    public void setStatsLoading(boolean visible) {
        // The progress bar and update button swap places, so only one is visible.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showStatsError(int message) {
        // The error text replaces the period label and turns red; updateStats sets the colour back
        // to white.
        configNameText.setText(connectionName);
        selectedPeriodText.setText(getResources().getString(message));
        lastUpdateText.setText("");
        selectedPeriodText.setTextColor(ContextCompat.getColor(this, R.color.error_red_widget));
    }

    @Override
    public void onStatusesSelected(String statuses) {
        // "-1" from the dialog stands for all statuses and is kept as an empty filter, so
        // buildStatsRequest sends no "statuses" value.
        if (statuses.equals("-1")) {
            statusesFilter = "";
        } else {
            statusesFilter = statuses;
        }
        if (statusesFilter.length() <= 0) {
            filterButton.setText(getString(R.string.wg_all));
        } else {
            String statusesBtn = buildStatusesLabel(statusesFilter);
            filterButton.setText(statusesBtn);
        }
        // Unlike the spinner listeners, a new filter requests statistics whatever the mode.
        statsUpdater.requestStats(buildStatsRequest());
    }

    @Override
    public void updateStats(String countOrders, String countCustomers, String totalSales) {
        configNameText.setText(connectionName);
        countOrdersText.setText(countOrders);
        countCustomersText.setText(countCustomers);
        totalSalesText.setText(totalSales);
        String[] periods = getResources().getStringArray(R.array.widget_dates_period);
        // Indexes the "widget_dates_period" array by spinner position, so that array needs an
        // entry for every period choice.
        selectedPeriodText.setText(periods[periodSpinner.getSelectedItemPosition()]);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        lastUpdateText.setText(DateUtils.formatDate(formatter.format(new Date())));
        selectedPeriodText.setTextColor(Color.WHITE);
    }

    @Override
    public void setConnectionsLoading(boolean visible) {
        // The dialog is created in onCreate; this guards calls that arrive before it exists.
        if (progressDialog == null) return;
        if (visible) {
            progressDialog.show();

        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPickColor(int x, int y, int z) {
        // The hex string is built from the picker's first two values. The card is repainted only
        // in edit mode, because the preview is hidden when adding a widget.
        colorHex = ColorUtils.toHex(com.caladbolg.utils.ColorUtils.colorCode(com.caladbolg.utils.ColorUtils.argb(x, y)));
        if (editMode) {
            widgetCard.setCardBackgroundColor(Color.parseColor(colorHex));
        }
    }

    @Override
    public void onCancel() {

    }

    /**
     * A failure to load the connection is logged and the request is still built with the updater's
     * previous connection. The spinner position goes straight to StatsDateRangeBuilder, so
     * position 3 asks for "this_month". "statuses" is added only for a non-empty filter.
     */
    private RequestParams buildStatsRequest() {
        try {
            ConnectionRepository connectionRepository = new ConnectionRepository(this);
            connectionRepository.open();
            Connection conn = connectionRepository.getConnectionById(connectionId);
            statsUpdater.setConnection(conn);
        } catch (Exception e) {
            Timber.e(e);
        }

        RequestParams params = new RequestParams();
        params.put("call_function", "get_store_stats");
        params.put("data_for_widget", "1");

        HashMap<String, String> dateRange = new StatsDateRangeBuilder().buildRange(periodSpinner.getSelectedItemPosition(), this, null);

        params.put("stats_from", dateRange.get("date_from"));
        params.put("stats_to", dateRange.get("date_to"));
        if (statusesFilter.length() > 0) {
            params.put("statuses", statusesFilter);
        }
        return params;
    }

    private void initViews() {
    }
}
