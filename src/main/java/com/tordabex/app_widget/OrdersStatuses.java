/*
 * Shows a checkable list of a store's order statuses for one widget and writes the checked ones
 * into that widget's SharedPreferences file. onCreate reads the connection and widget ids from the
 * intent, opens the "Widget_Prefs_<widgetId>" file and calls loadOrders, which checks the stored
 * connection and the network before starting LoadStatusesTask. The task's result goes to
 * showStatuses, which parses it against the previously saved selection and binds it to a
 * StatusAdapter. The adapter's rows and the activity share the same OrderStatus objects, so
 * ticking a row only changes those objects. saveSelection then turns them into the
 * "orders_statuses_<connectionId>" id string and the "btn_orders_statuses_<connectionId>" label,
 * and can broadcast a widget update.
 */
package com.tordabex.app_widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.utils.SettingsHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Lists the order statuses of a store and saves the checked ones for a widget.
 */
public class OrdersStatuses extends AppCompatActivity {

    /**
     * Read from the "connection_config" extra, default 0; selects the stored connection and is the
     * suffix of both saved preference keys.
     */
    int connectionId = 0;
    /**
     * Picks the preferences file "Widget_Prefs_<widgetId>", so each widget keeps its own
     * selection.
     */
    int widgetId = 0;
    Context context;

    TextView noStatusesText;
    TextView storeNotSetText;

    Intent intent;

    private StatusAdapter adapter = null;

    private SharedPreferences prefs = null; // preferences of this widget

    /**
     * When true, saveSelection sends the local "update_widget_on_edit_pref" broadcast after
     * writing.
     */
    boolean fromEditPref = false;

    /**
     * Shared by showStatuses, the adapter rows and saveSelection; stays null until the first parse
     * succeeds.
     */
    ArrayList<OrderStatus> statuses = null;

    public View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadOrders();
        }
    };

    /**
     * Saving writes with commit() before finish(), so the selection is on disk when the screen
     * closes.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSelection();

            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        SettingsHelper.getInstance().applyLanguage();
        setContentView(R.layout.order_statuses);
        SettingsHelper.getInstance().applyLanguage();

        intent = getIntent();
        connectionId = intent.getIntExtra("connection_config", 0);
        widgetId = intent.getIntExtra("widgetId", 0);

        // Must be opened before loadOrders runs, because parseStatuses reads the earlier selection
        // from it.
        prefs = context.getSharedPreferences("Widget_Prefs_" + Integer.toString(widgetId), Context.MODE_PRIVATE);
        noStatusesText = (TextView) findViewById(R.id.textNotFound);
        storeNotSetText = (TextView) findViewById(R.id.textNotFound2);


        if (intent.getBooleanExtra("from_edit_pref", false)) {
            fromEditPref = true;
        }

        Button refresh = (Button) findViewById(R.id.btnRefreshStatuses);
        refresh.setOnClickListener(refreshListener);

        Button save = (Button) findViewById(R.id.btnSaveStatuses);
        save.setOnClickListener(saveListener);


        // Called last, so the message views, prefs and fromEditPref are ready before any result
        // arrives.
        loadOrders();
    }


    // Load the order statuses of the store
    public void loadOrders() {
        // Both messages are hidden first so a refresh starts clean. A failure while loading the
        // connection is logged and the method returns with neither message shown. An empty config
        // also returns silently.
        ConnectionRepository connectionRepository;
        HashMap<String, String> connectionConfig;
        int connectionConfigSize;
        noStatusesText.setVisibility(View.INVISIBLE);
        storeNotSetText.setVisibility(View.INVISIBLE);

        try {
            connectionRepository = new ConnectionRepository(context);
            connectionRepository.open();
            connectionConfig = connectionRepository.loadConnection(connectionId);
            connectionConfigSize = connectionConfig.size();
        } catch (Exception e) {
            Timber.e(e);
            return;
        }
        if (connectionConfigSize == 0) {
            return;
        }
        String storeUrl = connectionConfig.get("store_url");
        if (storeUrl.equals("") || storeUrl.equals("http://") || !ModuleConnector.isNetworkAvailable(context)) {
            storeNotSetText.setVisibility(View.VISIBLE);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("call_function",  "get_orders_statuses");

        LoadStatusesTask task = new LoadStatusesTask(context);

        AsyncTask.Status status = task.getStatus();
        if (status.toString().equals("RUNNING")) {
            // Prevent the running task to be executed
            return;
        }
        // The activity is passed as the context so the task's ProgressDialog attaches to this
        // screen.
        task = new LoadStatusesTask(OrdersStatuses.this);
        task.execute(params);
    }

    /**
     * Runs the request off the UI thread. onPreExecute and onPostExecute run on the UI thread,
     * showing the progress dialog and then dismissing it and handing the array to showStatuses.
     */
    class LoadStatusesTask extends AsyncTask<RequestParams, Integer, JSONArray> {

        public Context content;
        public ProgressDialog progressDialog;

        JSONArray result = null;

        public LoadStatusesTask(Context context) {
            content = context;
        }

        @Override
        protected JSONArray doInBackground(RequestParams... p) {
            ModuleConnector mc = new ModuleConnector();
            mc.setShowErrorDialog(true);
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(content);
            progressDialog.setMessage(getString(com.PelvaVel.MobileAssistant.R.string.wg_loading));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONArray res) {
            if (progressDialog != null) progressDialog.dismiss();
            // Cleared after dismissing so a later call cannot dismiss the same dialog twice.
            progressDialog = null;
            showStatuses(res);
        }
    }

    /**
     * If parsing throws, the exception is logged and statuses keeps whatever it held before,
     * possibly null, in which case nothing is rebound.
     */
    public void showStatuses(JSONArray jStatuses) {
        try {
            statuses = parseStatuses(jStatuses);
        } catch (JSONException e) {
            Timber.e(e);
        }
        if (statuses == null) {
            return;
        }
        // A new adapter is built on each load. The layout id passed here is not used for rows,
        // because getView inflates status_info itself.
        adapter = new StatusAdapter(this, R.layout.order_statuses, statuses);
        ListView lv = (ListView) findViewById(R.id.statuses_list);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setAdapter(adapter);
        lv.setClickable(false);

        // With the "set_all_check" extra the freshly parsed selection is saved at once. When no
        // filter was saved, every status parses as checked, so this stores all ids with an empty
        // label.
        if (intent.getBooleanExtra("set_all_check", false))
        {
            saveSelection();
        }

        // Tapping a row outside the checkbox flips the model flag directly; the checkbox's own
        // listener handles taps on the box.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                OrderStatus status = (OrderStatus) parent.getItemAtPosition(position);
                status.setChecked(!status.isChecked());
            }
        });
    }

    /**
     * The constructor copies the list's references, so each row's OrderStatus is the same object
     * held in the activity's statuses field and changes made here are seen by saveSelection.
     */
    private class StatusAdapter extends ArrayAdapter<OrderStatus> {

        private ArrayList<OrderStatus> statuses = new ArrayList<>();

        public StatusAdapter(Context context, int textViewResourceId, ArrayList<OrderStatus> statuses) {
            super(context, textViewResourceId, statuses);
            this.statuses.addAll(statuses);
        }

        private class ViewHolder {
            CheckBox checkBox;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // A row is inflated and its click listener installed only once. Recycled rows reuse
            // the holder kept in the view tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.status_info, null);

                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);

                // The status is read from the checkbox tag rather than captured, because the tag
                // is reset on every bind and a recycled row must update the item it now shows.
                holder.checkBox.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        OrderStatus status = (OrderStatus) cb.getTag();
                        status.setChecked(cb.isChecked());
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OrderStatus status = statuses.get(position);
            holder.checkBox.setText(status.getName());
            holder.checkBox.setChecked(status.isChecked());
            holder.checkBox.setTag(status);

            return convertView;
        }
    }

    /**
     * id goes into the saved "|"-separated string, name into the button label, and checked is the
     * only mutable field.
     */
    public class OrderStatus {
        String id = null;
        String name = null;
        boolean checked = false;

        public OrderStatus(String id, String name, boolean checked) {
            this.id = id;
            this.name = name;
            this.checked = checked;
        }

        public String getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public boolean isChecked() {
            return this.checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * With A(id 1, checked), B(id 2, unchecked) and C(id 3, checked), this saves "1|3" and label
     * "A, C". With all three checked it saves "1|2|3" and an empty label; with none checked, both
     * are empty.
     */
    public void saveSelection() {
        String statuses  = "";
        String statusesBtn = "";

        // Statuses are only collected with an internet connection
        if (ModuleConnector.isNetworkAvailable(context)) {
            // If statuses are loaded
            if (this.statuses != null && this.statuses.size() > 0) {
                // Set when any status is left unchecked; it decides whether the label lists names
                // or stays empty.
                boolean selectedAtList = false;
                for (int i = 0; i < this.statuses.size(); i++) {
                    OrderStatus status = this.statuses.get(i);
                    if (status.isChecked()) {
                        statusesBtn += status.getName() + ", ";
                        statuses += status.getId() + "|";
                    } else {
                        selectedAtList = true;
                    }
                }
                if (statuses.length() > 0) {
                    // Drops the trailing "|", so "1|3|" becomes "1|3".
                    statuses = statuses.substring(0, statuses.length() - 1);
                }

                // If not selected all items
                if (statusesBtn.length() > 0 && selectedAtList) {
                    // Drops the trailing ", " from the names.
                    statusesBtn = statusesBtn.substring(0, statusesBtn.length() - 2);
                } else {
                    // Every status checked leaves an empty label rather than the full list.
                    if (!selectedAtList) {
                        statusesBtn = "";
                    }
                }
            }
            MainApp.getInstance().setCurrentScreen(null);
        }

        // Without a network the two empty strings are still written, replacing any earlier
        // selection.
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("orders_statuses_" + String.valueOf(connectionId), statuses);
        edit.putString("btn_orders_statuses_" + String.valueOf(connectionId), statusesBtn);
        // commit() writes synchronously, so the values are stored before the broadcast below is
        // sent.
        edit.commit();

        if (fromEditPref) {
            Intent intent = new Intent("update_widget_on_edit_pref");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * With no saved selection every status starts checked. Otherwise a status is checked only if
     * its id is in the saved string: saved "1|3" with ids 1, 2, 3 gives true, false, true. An
     * empty or null array shows the not-found text and returns an empty list, not null. A missing
     * "st_id" or "st_name" makes getString throw, and the partial list is lost.
     */
    public ArrayList<OrderStatus> parseStatuses(JSONArray jStatuses) throws JSONException {
        ArrayList<OrderStatus> statusesArray = new ArrayList<>();
        String savedStatuses = prefs.getString("orders_statuses_" + String.valueOf(connectionId), "");
        if (jStatuses != null && jStatuses.length() > 0) {
            int statusesSize = jStatuses.length();
            for (int i = 0; i < statusesSize; i++) {
                JSONObject currentStatus = jStatuses.getJSONObject(i);
                boolean checked = true;
                if (!savedStatuses.equals("")) {
                     checked = containsStatus(currentStatus.getString("st_id"), savedStatuses.trim());
                }
                statusesArray.add(new OrderStatus(currentStatus.getString("st_id"),
                        currentStatus.getString("st_name"), checked));
            }
        } else {
            noStatusesText.setVisibility(View.VISIBLE);
        }
        return statusesArray;
    }

    /**
     * Matches whole segments only, so "1" is not found in "12|3", and empty segments such as the
     * middle of "1||3" never match.
     */
    private static boolean containsStatus(String statusId, String statuses) {
        if (statuses.equals("")) return false;
        String[] statArr = statuses.split("\\|");
        for (String stat : statArr) {
            if (statusId.equals(stat) && !stat.equals("")) {
                return true;
            }
        }
        return false;
    }


}
