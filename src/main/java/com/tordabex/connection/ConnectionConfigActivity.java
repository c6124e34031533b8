/*
 * Provides the screen for adding or editing a store connection. Form fields are copied into a
 * shared Connection object, checked against the store over the network, and then saved either
 * through the app's data store or to local storage. Each button first validates the URL, then
 * cancels any pending ConnectionActionTask and starts a new one in a given mode. That task runs a
 * version check, and its onPostExecute chains to StoreGroupsTask, TestConnectionTask,
 * StoreTitleTask, a dialog or saveConnection. The connection field, progressDialog and the task
 * fields are shared by all these steps, and the background tasks replace connection with the one
 * carried by each ApiResponse, so the form must be collected into it before every request.
 */
package com.tordabex.connection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.builder.RequestBuilder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.EventBus.UserEvent;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.SslProtocols;
import com.tordabex.activity.RequestPermissionAppCompatActivity;
import com.tordabex.authorization.AuthorizationActivity;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.tordabex.connection.dialog.NewConnectorDialog;
import com.tordabex.connection.dialog.OrdersStatusesDialog;
import com.tordabex.connection.dialog.StatusColorDialog;
import com.tordabex.connection.dialog.TestResultDialog;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.database.CurrencyDao;
import com.tordabex.database.StoreGroupDao;
import com.tordabex.database.StoreGroupShopDao;
import com.tordabex.error.ErrorMessages;
import com.tordabex.notification.PushNotifications;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;
import com.tordabex.widgets.SpinnerItem;
import com.tordabex.widgets.SpinnerItemAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import timber.log.Timber;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionConfigActivity extends RequestPermissionAppCompatActivity implements StatusColorDialog.ColorSettingsListener, OrdersStatusesDialog.StatusesCallback, NewConnectorDialog.ActionListener {

    /**
     * Holds this instance from onCreate. It lets the inner tasks, the connector and ErrorHandler
     * reach the activity; context below holds the same object for the Context-typed calls.
     */
    Activity activity;

    Context context;

    /**
     * Shared by ConnectionActionTask, detectConnectionType and DetectConnectionTask. Each creator
     * replaces this field with a new dialog, and later steps show or dismiss whichever instance is
     * current, so a dialog opened by one step can be closed by another.
     */
    ProgressDialog progressDialog;

    /**
     * Working copy of the settings being edited. It is built new in add mode and taken from
     * MainApp's current connection in edit mode. collectFormIntoConnection refills it from the
     * form, and every background task replaces it with ApiResponse.connection.
     */
    Connection connection;

    /**
     * Each task reference is kept so that a new run can cancel the previous one of the same kind,
     * and so that onDestroy can cancel all four.
     */
    ConnectionActionTask connectionTask;

    StoreGroupsTask storeGroupsTask;

    TestConnectionTask testConnectionTask;

    StoreTitleTask storeTitleTask;

    /**
     * Intent action, set to ACTION_ADD_CONNECTION when the intent carries none. It is compared
     * with the two string constants throughout to choose between add and edit behaviour.
     */
    String action;

    ConnectionRepository connectionStorage;

    /**
     * Password text taken from a scanned QR code. While the password field still equals this
     * value, getPasswordForSave returns it without hashing.
     */
    String savedPassword = null;

    EditText storeTitleEdit;

    EditText storeUrlEdit;

    EditText usernameEdit;

    EditText passwordEdit;

    CheckBox getTitleCheck;

    CheckBox askPasswordCheck;

    CheckBox showStoreNameCheck;

    CheckBox newOrderPushCheck;

    CheckBox newCustomerPushCheck;

    CheckBox orderStatusesPushCheck;

    CheckBox showProductThumbsCheck;

    CheckBox urlWithStoreCodeCheck;

    CheckBox showItemIdCheck;

    CheckBox ringingUntilReviewedCheck;

    Spinner connTypeSpinner;

    Spinner storeGroupsSpinner;

    Spinner currenciesSpinner;

    Spinner sslProtocolsSpinner;

    ImageButton pushSoundsButton;

    ImageButton orderStatusButton;

    PreferenceController preferenceController;

    /**
     * The three subscriptions exist only for a signed-in Firebase user and are disposed in
     * onDestroy.
     */
    Disposable userSubscription;

    Disposable changePasswordSubscription;

    Disposable deleteUserSubscription;

    /**
     * Cleared once the user confirms the account error dialog. After that, showAccountErrorDialog
     * returns at once, so later account events open no further dialogs.
     */
    boolean accountMonitoringActive = true;

    /**
     * Moves the connector type spinner back to position 0 and starts the probe chain in
     * detectConnectionType. That chain tries type 0 first and may continue with type 1.
     */
    private View.OnClickListener detectConnTypeListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (validateUrl()) {
                resetStoreSelection();
            }
        }
    };

    /**
     * Starts ACTION_CHECK_CONNECTION. If the version check succeeds, the task continues into
     * TestConnectionTask. A 404 or 410 error hands over to DetectConnectionTask instead.
     */
    private View.OnClickListener connectTestListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (validateUrl()) {

                if (connectionTask != null) {
                    connectionTask.cancel(true);
                }
                connectionTask = new ConnectionActionTask(ConnectionActionTask.ACTION_CHECK_CONNECTION);
                connectionTask.execute();
            }
        }
    };

    /**
     * The title checkbox picks the mode. ACTION_GET_TITLE_AND_SAVE may fetch the store title
     * through StoreTitleTask before saving. ACTION_SAVE saves right after the version check,
     * whatever that check returned.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (validateUrl()) {

                if (connectionTask != null) {
                    connectionTask.cancel(true);
                }
                if (getTitleCheck.isChecked()) {
                    connectionTask = new ConnectionActionTask(ConnectionActionTask.ACTION_GET_TITLE_AND_SAVE);
                } else {
                    connectionTask = new ConnectionActionTask(ConnectionActionTask.ACTION_SAVE);
                }
                connectionTask.execute();
            }
        }
    };

    private View.OnClickListener pushSoundsListener = new View.OnClickListener() {
        public void onClick(View v) {
            // From API 26 (Oreo) the sound settings are in the system notification settings for
            // this package, and no result comes back. Older versions open PushSoundSettings with
            // request code 123, which onActivityResult handles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            } else {
                Intent openSoundSettings = new Intent();
                openSoundSettings.setClass(context, PushSoundSettings.class);
                startActivityForResult(openSoundSettings, 123);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        Timber.i("Connection config activity -> On Activity Result ");

        // Request code 123 is the PushSoundSettings screen. Its enable_push extra, defaulting to
        // true, is passed to setPushEnabled, which also takes the global preference into account.
        if (requestCode == 123) {

            if (resultCode == RESULT_OK) {
                boolean enablePush = resultIntent.getBooleanExtra("enable_push", true);
                setPushEnabled(enablePush);
            }
        } else if (requestCode == 321) {

            // Request code 321 is the QR scan started by scanQrConfig. The SCAN_RESULT text is
            // Base64-decoded and read as UTF-8. Invalid Base64 throws IllegalArgumentException,
            // which leaves urlFromScan null and leads to the read-settings error toast below.
            if (resultCode == RESULT_OK) {
                String scanResult = resultIntent.getStringExtra("SCAN_RESULT");

                String urlFromScan = null;

                try {
                    byte[] data = Base64.decode(scanResult, Base64.DEFAULT);
                    urlFromScan = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Timber.e(e);
                }

                if (urlFromScan != null) {
                    Timber.i("Scan result not null");
                    try {
                        // The decoded text must be non-empty JSON. Each key is applied on its own,
                        // so a code carrying only a url leaves the login and password fields as
                        // they were.
                        if (urlFromScan.length() > 0 && ModuleConnector.isValidJson(urlFromScan)) {
                            JSONObject scanJson = new JSONObject(urlFromScan);

                            if (scanJson.has("url")) {
                                String url = scanJson.getString("url");
                                // Only one trailing slash is removed before cleanUrl runs. For
                                // example, "shop.test/" becomes "shop.test", while "shop.test//"
                                // keeps one slash.
                                if (url.length() > 0 && url.charAt(url.length() - 1) == '/') {
                                    url = url.substring(0, url.length() - 1);
                                }
                                storeUrlEdit.setText(StringUtils.cleanUrl(url));
                            }

                            // The login key takes precedence, and username is read only when login
                            // is absent.
                            if (scanJson.has("login")) {
                                usernameEdit.setText(scanJson.getString("login"));

                            } else {
                                if (scanJson.has("username")) {
                                    usernameEdit.setText(scanJson.getString("username"));
                                }
                            }

                            if (scanJson.has("password")) {
                                // The scanned password is remembered so that getPasswordForSave
                                // can tell it apart from typed input and leave it unhashed.
                                savedPassword = scanJson.getString("password");
                                passwordEdit.setText(savedPassword);
                            }

                            showToast(getResources().getString(R.string.str_configuration_applied));

                        } else {
                            showToast("Error: scan unsuccessful");
                            Timber.w("Error: scan unsuccessful");
                        }
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                } else {
                    String message = getResources().getString(R.string.qr_code_read_settings_error);
                    showToast(message);
                    Timber.w("Cannot read connection settings. Please, try again.");
                }
            } else if (resultCode == RESULT_CANCELED) {
                Timber.i("App -> Scan unsuccessful");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        Timber.i("Start connection config activity");

        SettingsHelper.getInstance().applyLanguage();

        setContentView(R.layout.connection_config);

        Toolbar toolbar = findViewById(R.id.toolbar);

        Intent intent = getIntent();
        // The intent action decides the mode. Only the two known action strings set up connection
        // in the blocks below.
        action = intent.getAction();

        if (action == null) {
            action = ConnectionActionTask.ACTION_ADD_CONNECTION;
        }

        if (action.equals(ConnectionActionTask.ACTION_ADD_CONNECTION)) {
            try {
                MainApp.getInstance().getTracker().setScreenName("Add New Connection Screen");
                MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {
                Timber.e(e);
            }

            connection = new Connection();
        }

        if (action.equals(ConnectionActionTask.ACTION_EDIT_CONNECTION)) {
            try {
                MainApp.getInstance().getTracker().setScreenName("Edit Connection Screen");
                MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {
                Timber.e(e);
            }

            // Edit mode starts from MainApp's current connection, and its id is shown in the
            // toolbar subtitle.
            connection = MainApp.getInstance().getCurrentConnection();
            toolbar.setSubtitle(getResources().getString(R.string.connection_id) + ": " + connection.id);
        }

        this.setTitle(getResources().getString(R.string.wg_conn_config));

        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }

        storeTitleEdit = findViewById(R.id.store_title);
        storeUrlEdit = findViewById(R.id.store_url);
        usernameEdit = findViewById(R.id.username);
        passwordEdit = findViewById(R.id.password);
        getTitleCheck = findViewById(R.id.get_title);
        askPasswordCheck = findViewById(R.id.ask_password);
        showStoreNameCheck = findViewById(R.id.show_store_name);
        showProductThumbsCheck = findViewById(R.id.show_product_thumbs);
        showItemIdCheck = findViewById(R.id.show_item_id_on_push_title);
        urlWithStoreCodeCheck = findViewById(R.id.url_with_store_code);
        newOrderPushCheck = findViewById(R.id.pushNotif_newOrder);
        orderStatusesPushCheck = findViewById(R.id.chbxPushNotif_OrderStatuses);
        newCustomerPushCheck = findViewById(R.id.pushNotif_newCustomer);
        connTypeSpinner = findViewById(R.id.spinnerConnType);
        storeGroupsSpinner = findViewById(R.id.spinnerStoreGroups);
        currenciesSpinner = findViewById(R.id.spinnerStoreGroupsCurrencies);
        pushSoundsButton = findViewById(R.id.btn_push_sounds);
        sslProtocolsSpinner = findViewById(R.id.ssl_protocols);
        // Maps the spinner position back to a protocol name in the same API-level list that
        // getSslProtocolsForApi gives the adapter, so the positions line up. The choice is written
        // into connection.protocol, which buildBaseUrl reads when choosing the scheme.
        sslProtocolsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int version = Build.VERSION.SDK_INT;
                if (version >= Build.VERSION_CODES.O) {
                    connection.protocol = SslProtocols.OREO_PROTOCOLS[position];
                } else if (version >= Build.VERSION_CODES.LOLLIPOP) {
                    connection.protocol = SslProtocols.LOLLIPOP_PROTOCOLS[position];
                } else {
                    connection.protocol = SslProtocols.LEGACY_PROTOCOLS[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        orderStatusButton = findViewById(R.id.pushNotif_OrderStatusChanging);

        connectionStorage = new ConnectionRepository(context);

        preferenceController = new PreferenceController(context);

        storeTitleEdit = findViewById(R.id.store_title);
        // The literal "add_connection" equals ACTION_ADD_CONNECTION. initFormValues sets the same
        // default title again later.
        if (action.equals("add_connection")) {
            storeTitleEdit.setText("My " + this.getResources().getString(R.string.cart_name));
        }

        // The store-code option is hidden here. detectConnectionType checks this visibility before
        // it changes the connector path.
        urlWithStoreCodeCheck.setVisibility(View.GONE);

        // Converts 50 dp to pixels for the current screen density. For example, density 2.0 gives
        // 100 px, which becomes the height of the full-width group spinner.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        storeGroupsSpinner.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));

        FrameLayout connectorSettings = findViewById(R.id.connTypeLayout);
        FrameLayout storeGroupSettings = findViewById(R.id.storeGroupsLayout);

        connectorSettings.setVisibility(View.VISIBLE);
        storeGroupSettings.setVisibility(View.VISIBLE);

        final Button advancedButton = findViewById(R.id.bShowAdvancedSettings);
        final LinearLayout advancedContainer = findViewById(R.id.advanced_container);

        // The advanced section is revealed once and the button removed, so it cannot be collapsed
        // again on this screen.
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancedButton.setVisibility(View.GONE);
                advancedContainer.setVisibility(View.VISIBLE);
            }
        });

        ImageButton button = findViewById(R.id.action_scan_qr);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                requestQrScan();
            }
        });

        Button helpButton = findViewById(R.id.help_btn);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(MainApp.installHelpUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // In edit mode, any change to the login clears sessionKey to an empty string.
        // collectFormIntoConnection reloads the stored key only when sessionKey is null, so the
        // cleared value is kept. This watcher is registered before initFormValues, so the setText
        // calls in loadStoreConfig fire it too.
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (action.equals(ConnectionActionTask.ACTION_EDIT_CONNECTION)) {
                    if (connection != null) {
                        connection.sessionKey = "";
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Follows the same rule as the login watcher: in edit mode, editing the password empties
        // sessionKey.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (action.equals(ConnectionActionTask.ACTION_EDIT_CONNECTION)) {
                    if (connection != null) {
                        connection.sessionKey = "";
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageButton refreshButton = findViewById(R.id.btn_refresh_store_groups);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_FORCE_STORE_GROUPS runs on the thread pool, so it is not queued behind
                // other AsyncTasks on the default serial executor. After the version check it
                // starts StoreGroupsTask with forceRefresh true.
                if (validateUrl()) {
                    if (connectionTask != null) {
                        connectionTask.cancel(true);
                    }
                    connectionTask = new ConnectionActionTask(ConnectionActionTask.ACTION_FORCE_STORE_GROUPS);
                    connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        LinearLayout settingsBtn = findViewById(R.id.btn_statuses_colors_settings);

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs the version check and then opens StatusColorDialog through
                // showStatusColorsDialog. The chosen colors come back through onColorsChosen.
                if (validateUrl()) {
                    if (connectionTask != null) {
                        connectionTask.cancel(true);
                    }
                    connectionTask = new ConnectionActionTask(ConnectionActionTask.ACTION_UPDATE_STATUS_COLORS);
                    connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        Button detectConnTypeBtn = findViewById(R.id.btn_detect_conn_type);

        detectConnTypeBtn.setOnClickListener(detectConnTypeListener);

        Button checkButton = findViewById(R.id.connect_test);

        checkButton.setOnClickListener(connectTestListener);

        Button saveButton = findViewById(R.id.connect_save);

        saveButton.setOnClickListener(saveListener);

        pushSoundsButton.setOnClickListener(pushSoundsListener);

        orderStatusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Runs the version check and then opens OrdersStatusesDialog. The selection comes
                // back through onStatusesSelected.
                if (validateUrl()) {
                    if (connectionTask != null) {
                        connectionTask.cancel(true);
                    }
                    connectionTask = new ConnectionActionTask(ConnectionActionTask.ACTION_UPDATE_STATUSES_LIST);
                    connectionTask.execute();
                }
            }
        });

        // Checking the box while no statuses are chosen stores "-1" in pushStatuses. Unchecking
        // needs no code here, because collectFormIntoConnection empties pushStatuses whenever the
        // box is off.
        orderStatusesPushCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (connection.pushStatuses.equals("")) {
                        connection.pushStatuses = "-1";
                    }
                }

            }
        });

        ArrayAdapter<String> adapter;

        // The adapter shows the API-specific protocol list. The selection listener,
        // getSelectedSslProtocol, indexOfSslProtocol and finishSave all index into this same list
        // by position.
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, getSslProtocolsForApi());

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        sslProtocolsSpinner.setAdapter(adapter);

        ringingUntilReviewedCheck = findViewById(R.id.ringing_until_it_is_reviewed);
        ringingUntilReviewedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // Runs only after every view and listener is set up, because it sets widget state and then
        // reads the whole form into connection.
        initFormValues();

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Account event monitoring starts only when a Firebase user is signed in. The user
        // document subscription and the two event filters are all disposed in onDestroy.
        if (firebaseUser != null) {
            userSubscription = MainApp.getInstance().getStateTracker().observeUserDocumentSnapshots(firebaseUser.getUid(), context);
            observeAccountDeletion();
            observeAccountChanges();
        }
    }

    @Override
    public void onDestroy() {

        // Every pending task is cancelled and every subscription disposed. A cancelled AsyncTask
        // runs onCancelled instead of onPostExecute, so none of them touches views after the
        // activity is gone.
        if (connectionTask != null) {
            connectionTask.cancel(true);
        }
        if (storeGroupsTask != null) {
            storeGroupsTask.cancel(true);
        }
        if (testConnectionTask != null) {
            testConnectionTask.cancel(true);
        }
        if (storeTitleTask != null) {
            storeTitleTask.cancel(true);
        }

        if (userSubscription != null) {
            userSubscription.dispose();
        }
        if (changePasswordSubscription != null) {
            changePasswordSubscription.dispose();
        }
        if (deleteUserSubscription != null) {
            deleteUserSubscription.dispose();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow simply finishes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean validateUrl() {
        String url = StringUtils.cleanUrl(storeUrlEdit.getText().toString());

        if (!url.equals("") && !url.equals("http://") && !url.equals("https://")) {
            return true;
        } else {
            new ErrorHandler(context, activity).showError(1555551);
            return false;
        }
    }

    /**
     * Resets the type spinner to position 0 and probes type 0 without the error flag.
     * detectConnectionType then moves on to type 1 if the type 0 probe fails.
     */
    private void resetStoreSelection() {
        connTypeSpinner.setSelection(0);
        detectConnectionType(0, false);
    }

    /**
     * With title fetching on, get_store_title replaces test_config. A test run in that state also
     * returns the title, which TestConnectionTask copies into the form.
     */
    private String getTestFunction() {
        String function;
        if (getTitleCheck.isChecked()) {
            function = "get_store_title";
        } else {
            function = "test_config";
        }

        return function;
    }

    private void loadCurrencies() {
        // Builds the currency spinner from this connection's database rows, with the base-currency
        // entry fixed at index 0, and preselects the code stored in the connection row. Example:
        // stored currency EUR with rows USD and EUR gives [base, USD, EUR] and index 2. With no
        // match, or no rows, index 0 is kept.
        CurrencyDao currencyDao = new CurrencyDao(context);

        List<ContentValues> currencies = currencyDao.loadCurrencies(connection.id);
        SpinnerItem[] values = buildBaseCurrencyArray(1);

        Map<String, String> connectionSettings = new ConnectionRepository(context).loadConnection(connection.id);

        int selectedIndex = 0;
        String selectedCurrency = "";

        if (connectionSettings != null) {
            selectedCurrency = connectionSettings.get("currency");

            if (selectedCurrency == null || selectedCurrency.equals("")) {
                selectedCurrency = "";
            }
        }

        if (currencies != null && currencies.size() > 0) {
            values = buildBaseCurrencyArray(currencies.size() + 1);

            int i = 0;

            for (ContentValues currency : currencies) {
                String code = currency.getAsString("code");

                // The pre-increment leaves slot 0 for the base entry, so the first row lands in
                // slot 1.
                values[++i] = new SpinnerItem(currency.getAsString("name"), code);

                if (selectedCurrency.equals(code)) {
                    selectedIndex = i;
                }
            }
        }

        setCurrenciesAdapter(values, selectedIndex);
    }

    private String getSelectedCurrencyCode() {
        // Returns null when the spinner has no adapter or no items. In edit mode,
        // collectFormIntoConnection treats null as "keep the current currencyCode". A position of
        // -1, meaning nothing selected, falls back to the first entry.
        ArrayAdapter adapter = (ArrayAdapter) currenciesSpinner.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {

            int position = currenciesSpinner.getSelectedItemPosition() > -1 ? currenciesSpinner.getSelectedItemPosition() : 0;
            SpinnerItem item = (SpinnerItem) adapter.getItem(position);

            return item == null ? null : item.getValue();
        } else {
            return null;
        }
    }

    private String getSelectedStoreGroupId() {
        // Follows the same rules as getSelectedCurrencyCode. A null result makes
        // collectFormIntoConnection keep connection.shopId in edit mode.
        ArrayAdapter adapter = (ArrayAdapter) storeGroupsSpinner.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {

            int position = storeGroupsSpinner.getSelectedItemPosition() > -1 ? storeGroupsSpinner.getSelectedItemPosition() : 0;
            SpinnerItem item = (SpinnerItem) adapter.getItem(position);

            return item == null ? null : item.getValue();
        } else {
            return null;
        }
    }

    private void loadStoreGroupsFromDb() {
        // Flattens groups and their shops into one list for the grouped spinner. Index 0 is the
        // all-shops entry, then each group (flag false) followed by its shops (flag true). The
        // shop whose id equals the stored store_group_id is preselected. Groups themselves are
        // never preselected, and index 0 is used when nothing matches.
        StoreGroupDao storeGroupDao = new StoreGroupDao(context);
        StoreGroupShopDao shopsDao = new StoreGroupShopDao(context);

        List<ContentValues> groups = storeGroupDao.loadStoreGroups(connection.id);
        List<ContentValues> shops = shopsDao.loadStoreGroupShops(connection.id, 0);

        SpinnerItem[] values = buildAllShopsArray(1);

        Map<String, String> connectionSettings = new ConnectionRepository(context).loadConnection(connection.id);
        int connShop = 0;

        if (connectionSettings != null) {
            String shop = connectionSettings.get("store_group_id");

            if (shop != null && !shop.equals("")) {
                connShop = StringUtils.toInt(shop);
            }
        }

        int selectedItem = 0;

        if (groups != null && groups.size() > 0) {
            values = buildAllShopsArray(groups.size() + 1 + shops.size());

            int i = 1;

            // i always points at the next free slot, so right after a shop is written, i - 1 is
            // that shop's position in the spinner.
            for (int j = 0; j < groups.size(); j++) {
                ContentValues group = groups.get(j);

                String groupId = group.get("group_id").toString();

                values[i++] = new SpinnerItem(group.get("name").toString(), groupId, false);

                List<ContentValues> shopsList = shopsDao.loadStoreGroupShops(connection.id, StringUtils.toInt(groupId));

                if (shopsList != null && shopsList.size() > 0) {
                    for (int k = 0; k < shopsList.size(); k++) {
                        ContentValues shop = shopsList.get(k);

                        String shopId = shop.get("id_shop").toString();

                        values[i++] = new SpinnerItem(shop.get("name").toString(), shopId, true);

                        if (connShop == StringUtils.toInt(shopId)) {
                            selectedItem = i - 1;
                        }
                    }
                }
            }
        }

        setStoreGroupsAdapter(values, selectedItem);
    }

    private void setStoreGroupsAdapter(SpinnerItem[] values, int selection) {
        // Replacing the adapter and selection is followed by collectFormIntoConnection, so
        // connection.shopId follows the list just loaded.
        SpinnerItemAdapter adapter;
        adapter = new SpinnerItemAdapter(context, R.layout.spinnersub_view_w_group, values);

        storeGroupsSpinner.setAdapter(adapter);

        storeGroupsSpinner.setSelection(selection);

        collectFormIntoConnection();
    }

    private void setCurrenciesAdapter(SpinnerItem[] values, int selection) {
        // As with the store groups, collectFormIntoConnection runs after the new selection so
        // connection.currencyCode matches what is shown.
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, values);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        currenciesSpinner.setAdapter(adapter);
        currenciesSpinner.setSelection(selection);

        collectFormIntoConnection();
    }

    private void initFormValues() {
        // Push options are disabled first if the device was flagged as unsupported. Add mode gets
        // a default title and the Auto protocol. Edit mode fills everything from the stored row
        // through loadStoreConfig, which may also start a network refresh of groups and
        // currencies.
        String notSupported = preferenceController.getStringOrNull("push_notification_not_supported");

        if (notSupported != null && notSupported.equals("true")) {
            setPushEnabled(false);
            pushSoundsButton.setEnabled(false);
        }

        if (action.equals(ConnectionActionTask.ACTION_ADD_CONNECTION)) {
            storeTitleEdit.setText("My " + context.getResources().getString(R.string.cart_name));

            // indexOfSslProtocol returns 0 if "Auto" is not in this API level's list.
            int position = indexOfSslProtocol("Auto");
            sslProtocolsSpinner.setSelection(position, true);

        } else {
            loadStoreConfig();
        }

        collectFormIntoConnection();
    }

    private void logOutAndOpenAuthorization() {
        // Clears the anonymous flag. For a signed-in user it also unlinks connections and clears
        // the current connection, state, data store and services, then opens
        // AuthorizationActivity. NEW_TASK together with CLEAR_TASK removes this screen and the
        // rest of the back stack.
        SharedPreferences sharedPreferences = getSharedPreferences("user_profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_user_anonymously", false);
        editor.apply();

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            MainApp.getInstance().getStateTracker().unlinkAllConnections(this);
            MainApp.getInstance().clearCurrentConnection();
            MainApp.getInstance().getStateTracker().clearState(context);
            MainApp.getInstance().getDataStore().clear();
            MainApp.getInstance().getAppServices().stop(this);
        }

        Intent intent = new Intent(ConnectionConfigActivity.this, AuthorizationActivity.class);
        intent.putExtra("from_main_activity", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void observeAccountChanges() {

        // A password or email change logs the user out at once, with no dialog. An error in the
        // event stream shows the load-failure dialog instead. Events are filtered on an io thread
        // and handled on the main thread, because both handlers touch the UI.
        changePasswordSubscription = MainApp.getInstance().getAppState()
                .getUserEvents()
                .filter((Predicate<UserEvent>) userEvent -> userEvent == UserEvent.CHANGE_PASSWORD
                        || userEvent == UserEvent.CHANGE_USER_EMAIL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<UserEvent>) userEvent -> logOutAndOpenAuthorization(),
                        throwable -> showAccountErrorDialog(R.string.error_failed_to_load_user_data));
    }

    private void observeAccountDeletion() {

        // Account deletion, or failure to load user data, only shows a dialog; logout happens when
        // the user confirms it. A stream error shows the load-failure message.
        deleteUserSubscription = MainApp.getInstance().getAppState()
                .getUserEvents()
                .filter((Predicate<UserEvent>) userEvent -> userEvent == UserEvent.DELETE_USER
                        || userEvent == UserEvent.CANNOT_LOAD_USER_DATA)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<UserEvent>) userEvent -> showAccountErrorDialog(R.string.error_account_has_been_deleted_from_another_device),
                        throwable -> showAccountErrorDialog(R.string.error_failed_to_load_user_data));
    }

    private void showAccountErrorDialog(int errorLabelId) {
        // The dialog is shown only while the activity is resumed and monitoring is still on.
        // Events arriving at any other time are dropped, not queued.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) || !accountMonitoringActive) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.account_error_occurred);
        // The message joins the specific error text and the monitoring-terminated text with " . "
        // between them.
        builder.setMessage(String.format("%1$2s . %2$2s", getString(errorLabelId), getString(R.string.account_monitoring_is_terminated)));
        // The dialog cannot be cancelled, so OK is the only way out. Pressing it switches
        // monitoring off before logging out, so any further event gives no second dialog.
        builder.setPositiveButton(R.string.zxing_button_ok, (dialog, which) -> {
            accountMonitoringActive = false;
            logOutAndOpenAuthorization();
            dialog.dismiss();
        });
        builder.show();
    }

    @Override
    public void onColorsChosen(String colors) {
        // Stored only on the in-memory connection, so it is persisted by the next save.
        connection.statusColors = colors;
    }

    /**
     * Requests the store list and then the currency list through one connector. It returns a JSON
     * object that holds "stores" and/or "currencies" only when each came back non-empty.
     * forceRefresh is passed to setIgnored for both calls.
     */
    private class StoreGroupsTask extends AsyncTask<Void, Void, JSONObject> {

        boolean forceRefresh;

        public StoreGroupsTask(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            Timber.i("Get store groups");

            JSONObject groupsObject = new JSONObject();

            RequestParams rp = new RequestParams();
            ApiResponse response;

            ModuleConnector connector = new ModuleConnector();

            rp.put("call_function", "get_stores");

            connector.setActivity(activity);
            connector.setModule(connection);
            connector.setParams(rp);
            connector.setIgnored(forceRefresh);

            response = connector.execute();
            // Each response carries a connection that replaces the shared field on this background
            // thread. onPostExecute then reads its protocol.
            connection = response.connection;

            // The currency request is sent only when the stores call reports errorCode 0. Stores
            // are stored only when getStores finds a non-empty array.
            if (response == null || response.errorCode == 0) {
                if (response != null && response.errorCode == 0) {
                    JSONArray stores = StringUtils.getStores(response);

                    if (stores != null && stores.length() > 0) {
                        try {
                            groupsObject.put("stores", stores);
                        } catch (JSONException e) { Timber.e(e); }
                    }
                }

                // rp is cleared so that the second request carries only call_function
                // get_currencies.
                rp.clear();

                rp.put("call_function", "get_currencies");

                connector.setActivity(activity);
                connector.setModule(connection);
                connector.setParamsAndReset(rp);
                connector.setIgnored(forceRefresh);

                response = connector.execute();
                connection = response.connection;

                JSONArray currencies = StringUtils.getCurrencies(response);

                if (currencies != null && currencies.length() > 0 && response.errorCode == 0) {

                    try {
                        groupsObject.put("currencies", currencies);
                    } catch (JSONException e) { Timber.e(e); }
                }
            }

            return groupsObject;
        }

        @Override
        protected void onPreExecute() {
            // Disables the group and currency spinners and shows the inline progress bar until
            // onPostExecute.
            setLoading(true);

            getBaseUrl();
            getSelectedSslProtocol();

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Timber.i("Get store groups result");

            int position = indexOfSslProtocol(connection.protocol);
            sslProtocolsSpinner.setSelection(position, true);

            setLoading(false);

            JSONArray groups = null;
            JSONArray currencies = null;
            try {
                if (result.has("stores") && result.getJSONArray("stores") != null) {
                    groups = result.getJSONArray("stores");
                }
                if (result.has("currencies") && result.getJSONArray("currencies") != null) {
                    currencies = result.getJSONArray("currencies");
                }
            } catch (JSONException e) { Timber.e(e); }

            if (action.equals(ConnectionActionTask.ACTION_EDIT_CONNECTION)) {
                // The Calendar is set to the current time, so time is the current epoch
                // milliseconds.
                Calendar calendar = Calendar.getInstance();
                Date date = new Date();
                calendar.setTime(date);
                long time = calendar.getTimeInMillis();

                preferenceController.putLong("last_store_groups_check_" + connection.id, time);

                if (groups != null) {
                    saveStoreGroupsToDb(groups);
                } else {
                    applyEmptyStoreGroups();
                }

                if (currencies != null) {
                    saveCurrenciesToDb(currencies);
                } else {
                    applyEmptyCurrencies();
                }
            } else {
                if (groups != null) {
                    applyForcedStoreGroups(groups);
                }
                if (currencies != null) {
                    setCurrenciesFromJson(currencies);
                }
            }
        }
    }

    /**
     * Sends the test call (test_config or get_store_title) with SSL fallback on. When a URL is
     * set, it adds the selected shop id under the key from SettingsHelper.getShopIdKey. A 404 or
     * 410 reply hands over to DetectConnectionTask; any other reply opens the results dialog. A
     * title in the reply fills the title field when title fetching is on.
     */
    private class TestConnectionTask extends AsyncTask<Void, Void, ApiResponse> {
        RequestParams rp;

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ModuleConnector connector = new ModuleConnector();

            connector.setModule(connection);
            connector.setParams(rp);
            connector.setUseSslFallback(true);

            ApiResponse response = connector.execute();
            connection = response.connection;

            return response;
        }

        @Override
        protected void onPreExecute() {
            // Parameters are built on the main thread, because they read checkbox and spinner
            // state.
            rp = new RequestParams();
            rp.put("call_function", getTestFunction());

            String url = connection.storeUrl;

            if (url != null && url.length() > 0) {
                String shopId = getSelectedStoreGroupId();
                String shopIdKey = SettingsHelper.getShopIdKey(connection);

                rp.put(shopIdKey, shopId);
            }

            getSelectedSslProtocol();
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            Timber.i("Test connection result");

            int position = indexOfSslProtocol(connection.protocol);
            sslProtocolsSpinner.setSelection(position, true);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            JSONObject result = response.json;

            // Even without JSON the results dialog opens; showTestResults then reports the store
            // as not connected.
            if (result == null) {
                showTestResults(response);
                Timber.i("Test connection result json object is null");
                return;
            }

            if (response.errorCode == 404 || response.errorCode == 410) {
                new DetectConnectionTask(ConnectionConfigActivity.this, response).execute();

            } else {
                showTestResults(response);
            }

            try {
                if (getTitleCheck.isChecked() == true) {
                    if (result.has("title")) {
                        // Escaped single quotes from the reply are unescaped, so a title such as
                        // Shop\'s becomes Shop's.
                        storeTitleEdit.setText(result.getString("title").replace("\\'", "'"));
                    }
                }
            } catch (JSONException e) { Timber.e(e); }
        }
    }

    /**
     * Static and holding the activity explicitly, it runs checkNewConnector on a background
     * thread. True opens NewConnectorDialog; false shows the test response that was passed in.
     */
    private static class DetectConnectionTask extends AsyncTask<Void, Void, Boolean> {

        private ConnectionConfigActivity activity;

        private ApiResponse testResult;

        public DetectConnectionTask(ConnectionConfigActivity activity, ApiResponse testResult) {
            this.activity = activity;
            this.testResult = testResult;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ModuleConnector connector = new ModuleConnector();
            connector.setModule(activity.connection);

            return connector.checkNewConnector();
        }

        @Override
        protected void onPreExecute() {
            // Shows whatever progressDialog the activity currently holds. On both call paths that
            // is the dialog ConnectionActionTask created and then dismissed.
            activity.progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            activity.progressDialog.dismiss();

            if (result) {
                activity.showNewConnectorDialog();
            } else {
                activity.showTestResults(testResult);
            }
        }
    }

    /**
     * Sends the same request as TestConnectionTask but only reads the title from the reply. It
     * then calls saveConnection in every case, including a failed request or a reply without JSON.
     */
    private class StoreTitleTask extends AsyncTask<Void, Void, JSONObject> {
        RequestParams rp;

        @Override
        protected JSONObject doInBackground(Void... params) {
            ApiResponse response;

            ModuleConnector connector = new ModuleConnector();

            connector.setModule(connection);
            connector.setParams(rp);
            connector.setUseSslFallback(true);

            response = connector.execute();
            connection = response.connection;

            JSONObject result = response.json;

            return result;
        }

        @Override
        protected void onPreExecute() {
            rp = new RequestParams();
            rp.put("call_function", getTestFunction());

            String url = connection.storeUrl;

            if (url != null && url.length() > 0) {
                String shopId = getSelectedStoreGroupId();
                String shopIdKey = SettingsHelper.getShopIdKey(connection);

                rp.put(shopIdKey, shopId);
            }

            getSelectedSslProtocol();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Timber.i("Get store title request result");

            int position = indexOfSslProtocol(connection.protocol);
            sslProtocolsSpinner.setSelection(position, true);

            // The isFinishing check keeps the dialog from being dismissed on a window that is
            // going away.
            if (progressDialog != null && progressDialog.isShowing()
                    && !activity.isFinishing()) {
                progressDialog.dismiss();
            }

            if (result != null) {
                Timber.i("Result not null");
                try {
                    if (getTitleCheck.isChecked() == true) {
                        if (result.has("title")) {
                            storeTitleEdit.setText(result.getString("title"));
                        }
                    }
                } catch (JSONException e) { Timber.e(e); }
            }

            saveConnection();
        }
    }

    /**
     * In every mode it first runs the connector's checkVersion in the background, then
     * onPostExecute routes the result by mode. The constructor copies the form into connection on
     * the main thread, so the request uses the values present when the button was pressed.
     */
    private class ConnectionActionTask extends AsyncTask<Void, Void, ApiResponse> {

        /**
         * The numeric modes choose the follow-up step in onPostExecute. The two strings are the
         * intent actions for adding and editing a connection.
         */
        private static final int ACTION_FORCE_STORE_GROUPS = 1;
        private static final int ACTION_UPDATE_STATUS_COLORS = 2;
        private static final int ACTION_CHECK_CONNECTION = 3;
        private static final int ACTION_UPDATE_URL = 4;
        private static final int ACTION_SAVE = 5;
        private static final int ACTION_UPDATE_STATUSES_LIST = 6;
        private static final int ACTION_LOAD_STORE_GROUPS = 7;
        private static final int ACTION_GET_TITLE_AND_SAVE = 8;

        private static final String ACTION_ADD_CONNECTION = "add_connection";
        private static final String ACTION_EDIT_CONNECTION = "edit_connection";

        int mode;

        ConnectionActionTask(int mode) {
            this.mode = mode;
            collectFormIntoConnection();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ModuleConnector connector = new ModuleConnector();
            connector.setActivity(activity);
            connector.setModule(connection);
            connector.setUseSslFallback(true);
            boolean isConfigChange = mode != ConnectionActionTask.ACTION_LOAD_STORE_GROUPS
                    && mode != ConnectionActionTask.ACTION_SAVE
                    && mode != ConnectionActionTask.ACTION_CHECK_CONNECTION;
            connector.setIgnored(isConfigChange);
            connector.setIgnored(true);

            ApiResponse response = connector.checkVersion();
            connection = response.connection;

            return response;
        }

        @Override
        protected void onPreExecute() {
            // Store-group modes use the inline progress bar. Every other mode gets a cancelable
            // ProgressDialog whose text depends on the mode: "checking" for check and URL update,
            // "saving" for the two save modes, and "loading" otherwise.
            if (mode == ACTION_FORCE_STORE_GROUPS || mode == ACTION_LOAD_STORE_GROUPS) {
                setLoading(true);
            } else {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(true);

                int stringResource = R.string.wg_loading;

                if (mode == ConnectionActionTask.ACTION_CHECK_CONNECTION
                        || mode == ConnectionActionTask.ACTION_UPDATE_URL) {

                    stringResource = R.string.wg_checking;
                } else if (mode == ConnectionActionTask.ACTION_SAVE || mode == ConnectionActionTask.ACTION_GET_TITLE_AND_SAVE) {

                    stringResource = R.string.wg_saving;
                }

                progressDialog.setMessage(context.getResources().getString(stringResource));
                progressDialog.show();
            }

            getSelectedSslProtocol();
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            int position = indexOfSslProtocol(connection.protocol);
            sslProtocolsSpinner.setSelection(position, true);

            if (progressDialog != null && progressDialog.isShowing()) {
                // Only the store-group and dialog-opening modes close the dialog here. The test
                // and save modes keep it up while their follow-up step runs, and that step
                // dismisses it.
                if (mode == ACTION_FORCE_STORE_GROUPS || mode == ACTION_LOAD_STORE_GROUPS
                        || mode == ACTION_UPDATE_STATUS_COLORS || mode == ACTION_UPDATE_STATUSES_LIST) {

                    progressDialog.dismiss();
                }
            }

            // An error ends the check-connection mode here: 404 or 410 goes to
            // DetectConnectionTask, and any other error goes straight to the results dialog. Other
            // non-save modes fall through to the body check below. The save modes ignore the error
            // and still save.
            if (response.hasError() && mode != ACTION_SAVE
                    && mode != ACTION_UPDATE_URL
                    && mode != ACTION_GET_TITLE_AND_SAVE) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mode == ACTION_CHECK_CONNECTION) {
                    if (response.errorCode == 404 || response.errorCode == 410) {
                        new DetectConnectionTask(ConnectionConfigActivity.this, response).execute();

                    } else {
                        showTestResults(response);
                    }
                    return;
                }
            }

            // Without a response body only the saving modes go on
            if (response.str == null && mode != ACTION_SAVE
                    && mode != ACTION_UPDATE_URL
                    && mode != ACTION_GET_TITLE_AND_SAVE) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }

            // From here each mode starts its follow-up step. Every follow-up task first cancels
            // its predecessor of the same kind, so at most one of each runs.
            if (mode == ACTION_FORCE_STORE_GROUPS) {
                if (storeGroupsTask != null) {
                    storeGroupsTask.cancel(true);
                }
                storeGroupsTask = new StoreGroupsTask(true);
                storeGroupsTask.execute();
                return;
            }

            if (mode == ACTION_UPDATE_STATUS_COLORS) {
                showStatusColorsDialog();
                return;
            }

            if (mode == ACTION_CHECK_CONNECTION) {
                if (testConnectionTask != null) {
                    testConnectionTask.cancel(true);
                }
                testConnectionTask = new TestConnectionTask();
                testConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }

            if (mode == ACTION_UPDATE_URL) {
                if (storeTitleTask != null) {
                    storeTitleTask.cancel(true);
                }
                storeTitleTask = new StoreTitleTask();
                storeTitleTask.execute();
                return;
            }

            if (mode == ACTION_GET_TITLE_AND_SAVE) {

                // A moduleVersion of 0 or less takes the title from a separate StoreTitleTask,
                // which saves when it finishes. Otherwise the connection is saved at once.
                if (connection != null && connection.moduleVersion <= 0) {
                    if (storeTitleTask != null) {
                        storeTitleTask.cancel(true);
                    }
                    storeTitleTask = new StoreTitleTask();
                    storeTitleTask.execute();
                    return;
                } else {
                    saveConnection();
                    return;
                }
            }

            if (mode == ACTION_SAVE) {
                saveConnection();
                return;
            }

            if (mode == ACTION_UPDATE_STATUSES_LIST) {
                showPushOrdersStatusesDialog();
                return;
            }

            if (mode == ACTION_LOAD_STORE_GROUPS) {
                if (storeGroupsTask != null) {
                    storeGroupsTask.cancel(true);
                }
                storeGroupsTask = new StoreGroupsTask(false);
                storeGroupsTask.execute();
            }
        }
    }

    private void showPushOrdersStatusesDialog() {
        // Reuses a dialog already attached under the tag instead of adding a second one. A new
        // dialog gets the current connection, with forceReload set in add mode.
        // commitAllowingStateLoss lets the commit go through after onSaveInstanceState, where a
        // plain commit would throw.
        FragmentManager fm = getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("PushOrdersStatusesDialog");
        FragmentTransaction ft = fm.beginTransaction();

        collectFormIntoConnection();

        if (prev == null) {
            OrdersStatusesDialog statusesDialog = new OrdersStatusesDialog();
            statusesDialog.connection = connection;
            statusesDialog.forceReload = action.equals("add_connection");
            ft.add(statusesDialog, "PushOrdersStatusesDialog");
        } else {
            ft.show(prev);
        }

        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    private void showStatusColorsDialog() {
        // Follows the same pattern as showPushOrdersStatusesDialog, using the StatusColorsDialog
        // tag and setting forceRefresh in add mode.
        FragmentManager fm = getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("StatusColorsDialog");
        FragmentTransaction ft = fm.beginTransaction();

        collectFormIntoConnection();

        if (prev == null) {
            StatusColorDialog statusesDialog = new StatusColorDialog();
            statusesDialog.connection = connection;
            statusesDialog.forceRefresh = action.equals("add_connection");
            ft.add(statusesDialog, "StatusColorsDialog");
        } else {
            ft.show(prev);
        }

        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    private void collectFormIntoConnection() {
        // Creates the connection if needed and copies every form field into it. Null color and
        // status strings become their defaults. In add mode a missing currency or group becomes ""
        // and overwrites the field; in edit mode null keeps the old value, for example shopId 7 is
        // turned into "7" and parsed back to 7. A uid is generated only once. In edit mode a null
        // sessionKey is reloaded from the stored row, and an unchecked status box always empties
        // pushStatuses.
        if (connection == null) {
            connection = new Connection();
        }
        connection.storeUrl = StringUtils.cleanUrl(storeUrlEdit.getText().toString());
        connection.login = usernameEdit.getText().toString();
        // getPasswordForSave may hash the text, so connection.password can differ from what the
        // field shows.
        connection.password = getPasswordForSave();
        connection.title = storeTitleEdit.getText().toString();
        connection.askPassword = askPasswordCheck.isChecked() ? 1 : 0;
        connection.fetchTitle = getTitleCheck.isChecked() ? 1 : 0;
        connection.connectionType = connTypeSpinner.getSelectedItemPosition();
        connection.statusColors = connection.statusColors == null ? MainApp.statusColorMap : connection.statusColors;
        connection.pushStatuses = connection.pushStatuses == null ? "" : connection.pushStatuses;
        connection.orderStatuses = connection.orderStatuses == null ? "" : connection.orderStatuses;
        connection.urlWithStoreCode = urlWithStoreCodeCheck.isChecked() ? 1 : 0;
        connection.showStoreName = showStoreNameCheck.isChecked() ? 1 : 0;
        connection.pushNewOrder = newOrderPushCheck.isChecked() ? 1 : 0;
        connection.pushNewCustomer = newCustomerPushCheck.isChecked() ? 1 : 0;
        connection.showProductThumbs = showProductThumbsCheck.isChecked() ? 1 : 0;
        connection.ringUntilReviewed = ringingUntilReviewedCheck.isChecked() ? 1 : 0;

        String currency = getSelectedCurrencyCode();
        String storeGroup = getSelectedStoreGroupId();

        if (action.equals(ConnectionActionTask.ACTION_ADD_CONNECTION)) {

            if (currency == null) {
                currency = "";
            }
            if (storeGroup == null) {
                storeGroup = "";
            }
        }

        if (connection.uid == null) {
            connection.uid = UUID.randomUUID().toString();
        }
        connection.currencyCode = currency == null ? connection.currencyCode : currency;
        connection.shopId = StringUtils.toInt(storeGroup == null ? connection.shopId + "" : storeGroup);

        boolean editMode = action.equals(ConnectionActionTask.ACTION_EDIT_CONNECTION);
        if (connection.sessionKey == null && editMode) {
            ConnectionRepository connectionRepository = new ConnectionRepository(context);

            Map<String, String> connectionData = connectionRepository.loadConnection(connection.id);

            if (connectionData != null) {
                connection.sessionKey = connectionData.get("session_key");
            }
        }

        if (!orderStatusesPushCheck.isChecked()) {
            connection.pushStatuses = "";
        }
    }

    private void saveConnection() {
        // The form is read once more just before saving. A signed-in Firebase user saves through
        // the data store and calls finishSave(false) on success. Otherwise finishSave(true) writes
        // the local connection table.
        Timber.i("Save connection");
        collectFormIntoConnection();

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            saveConnectionToServer();
        } else {
            finishSave(true);
        }
    }

    private void saveConnectionToServer() {
        // On failure the screen stays open and a toast shows the message that ErrorMessages maps
        // from the exception.
        MainApp.getInstance().getDataStore().setConnection(connection)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        finishSave(false);
                    } else {
                        Exception exception = task.getException();
                        if (exception != null) {
                            Timber.e(exception);
                        }
                        showToast(getString(ErrorMessages.INSTANCE.getErrorStringRes(exception)));
                    }
                });
    }

    private void finishSave(boolean saveToServer) {
        // With the flag true, the connection is inserted (add mode, taking the returned id) or
        // updated (edit mode) in local storage. This must happen before the preference writes
        // below, because their keys end with connection.id.
        if (saveToServer) {
            if (action.equals(ConnectionActionTask.ACTION_ADD_CONNECTION)) {
                connection.id = connectionStorage.addConnection(connection);
            } else if (action.equals(ConnectionActionTask.ACTION_EDIT_CONNECTION)) {
                connectionStorage.updateConnection(connection);
            }
        }

        preferenceController.putBoolean("show_item_id_on_push_title" + connection.id, showItemIdCheck.isChecked());

        int position = sslProtocolsSpinner.getSelectedItemPosition();
        // The protocol is read back from the spinner's list by position, not from
        // connection.protocol, and stored as ssl_protocol<id> for loadStoreConfig.
        String protocol = getSslProtocolsForApi()[position];

        preferenceController.putString("ssl_protocol" + connection.id, protocol);

        // The connection is made current by its uid before the screen closes with RESULT_OK. On
        // the local path, push settings are then fetched in the background and the outcome is
        // ignored.
        MainApp.getInstance().setCurrentConnectionByName(connection.uid);

        if (saveToServer) {
            PushNotifications.PushSettingsHelper.fetchPushSettings(connection)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(deviceId -> {}, throwable -> {});
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        setResult(RESULT_OK, null);
        finish();
    }

    void setLoading(boolean loading) {
        // Locks both spinners while a store-group request runs and toggles the inline progress
        // bar; setLoading(false) reverses both.
        storeGroupsSpinner.setEnabled(!loading);
        storeGroupsSpinner.setClickable(!loading);

        currenciesSpinner.setEnabled(!loading);
        currenciesSpinner.setClickable(!loading);

        RelativeLayout progressBar = findViewById(R.id.progress_bar_layout);

        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void showTestResults(final ApiResponse response) {
        // Builds at most two result rows for TestResultDialog. Type 22 reports reaching the store,
        // which counts as connected only when the reply JSON has a "test" key. Type 33 reports the
        // module version and is added only when connected.
        List<ContentValues> errorList = new ArrayList<>();
        final boolean connected = response.json != null && response.json.has("test");
        boolean moduleUpToDate = false;

        ContentValues error = new ContentValues();

        error.put("title", context.getString(R.string.test_connected_to_store));

        if (connected) {
            error.put("success", true);
        } else {
            error.put("success", false);

            StringBuilder description = new StringBuilder();

            // For an error, a non-200 status with a message gives "<b>server response</b>: 500
            // message", then ".<br><b>hint</b>: " and the error text. Status 200 gets only the
            // error text. On non-200, errorCode 1555553 adds no error text. With no error flagged,
            // the reply is reported as invalid. A contact line is always appended.
            if (response.hasError()) {
                final int code = response.getStatusCode();
                String message = response.getStatusMessage();
                if (code != 0 && code != 200 && message != null && !message.isEmpty()) {
                    description.append("<b>").append(context.getString(R.string.server_response_title)).append("</b>: ").append(code).append(" ").append(message);
                }
                if (code == 200) {
                    description.append(response.getErrorMessage(context));
                } else {
                    if (response.errorCode != 1555553) {
                        if (description.length() > 0) {
                            description.append(".<br><b>").append(context.getString(R.string.hint_title)).append("</b>: ");
                        }
                        description.append(response.getErrorMessage(context));
                    }
                }
            } else {
                description.append(context.getString(R.string.response_invalid));
            }

            description.append("<br><br>").append(context.getString(R.string.contact_us_for_help, "mobile@support.example"));

            error.put("description", description.toString());
            error.put("auto_link", true);
        }

        error.put("type", 22);
        errorList.add(error);

        if (connected) {
            // The module counts as up to date when it passes isAtLeastMinimumVersion and
            // isModuleCompatible(connection, 5013). An incompatible module gets the notifications
            // notice placed before the upgrade text.
            boolean moduleCompatible = ModuleUpdateChecker.getInstance().isModuleCompatible(connection, 5013);
            moduleUpToDate = ModuleUpdateChecker.getInstance().isAtLeastMinimumVersion(connection) && moduleCompatible;

            error = new ContentValues();
            error.put("title", context.getString(R.string.test_module_up_to_date));

            if (moduleUpToDate) {
                error.put("success", true);
            } else {
                StringBuilder description = new StringBuilder();
                if (!moduleCompatible) {
                    description.append(context.getString(R.string.module_doesnt_supporder_notifications)).append(".<br><br>");
                }
                description.append(context.getString(R.string.available_module_message));
                error.put("success", false);
                error.put("description", description.toString());
            }

            error.put("type", 33);
            errorList.add(error);
        }

        FragmentManager fm = getSupportFragmentManager();
        TestResultDialog fragmentDialog = (TestResultDialog) fm.findFragmentByTag("TestConnectionResultDialog");
        FragmentTransaction ft = fm.beginTransaction();

        // A dialog already attached keeps its earlier rows unless it has none, but its flags are
        // always refreshed. Buttons are hidden only for a connected, up-to-date module, and the
        // upgrade option appears only for a connected, outdated one.
        if (fragmentDialog == null) {
            fragmentDialog = new TestResultDialog();

            fragmentDialog.results = errorList;
            fragmentDialog.hideButtons = connected && moduleUpToDate;
            fragmentDialog.showUpgrade = connected && !moduleUpToDate;

            ft.add(fragmentDialog, "TestConnectionResultDialog");
        } else {
            if (fragmentDialog.results == null || fragmentDialog.results.size() <= 0) {
                fragmentDialog.results = errorList;
            }
            fragmentDialog.hideButtons = connected && moduleUpToDate;
            fragmentDialog.showUpgrade = connected && !moduleUpToDate;

            ft.show(fragmentDialog);
        }

        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onStatusesSelected(String statuses) {

        // Setting the checkbox fires its listener, which may put "-1" into an empty pushStatuses
        // before the selection overwrites it. A null selection is stored as null, and
        // collectFormIntoConnection later turns it into "".
        if (statuses != null && !statuses.isEmpty()) {
            orderStatusesPushCheck.setChecked(true);
        } else {
            orderStatusesPushCheck.setChecked(false);
        }

        connection.pushStatuses = statuses;
    }

    private void setCurrenciesFromJson(JSONArray currencies) {
        // Used in add mode. Duplicate codes are dropped, the base entry takes slot 0, each
        // currency takes slot f + 1, and the current spinner position is reapplied to the new
        // list.
        Timber.i("Set currencies force");
        if (currencies.length() <= 0) {
            return;
        }

        currencies = removeDuplicateCurrencies(currencies);

        SpinnerItem[] currs = buildBaseCurrencyArray(currencies.length() + 1);

        for (int f = 0; f < currencies.length(); f++) {
            JSONObject currency;
            try {
                currency = currencies.getJSONObject(f);
                currs[f + 1] = new SpinnerItem(currency.get("name").toString(), currency.get("code").toString());
            } catch (JSONException e) { Timber.e(e); }

        }

        setCurrenciesAdapter(currs, currenciesSpinner.getSelectedItemPosition());
    }

    private void saveCurrenciesToDb(JSONArray currencies) {
        // Used in edit mode. It replaces all currency rows of this connection (delete, then
        // insert), then rebuilds the spinner from the database so the stored selection is
        // restored.
        List<ContentValues> allCurrencies = new ArrayList<>();

        currencies = removeDuplicateCurrencies(currencies);

        for (int f = 0; f < currencies.length(); f++) {
            JSONObject currencyJson;
            try {
                currencyJson = currencies.getJSONObject(f);

                ContentValues currency = new ContentValues();
                currency.put("conn_id", connection.id);
                currency.put("code", currencyJson.getString("code"));
                currency.put("name", currencyJson.getString("name"));

                allCurrencies.add(currency);
            } catch (JSONException e) { Timber.e(e); }

        }

        CurrencyDao currencyDao = new CurrencyDao(context);

        currencyDao.deleteCurrencies(connection.id);
        currencyDao.insertCurrencies(allCurrencies);

        loadCurrencies();
    }

    private void applyEmptyCurrencies() {
        // Leaves only the base-currency entry, selected.
        setCurrenciesAdapter(buildBaseCurrencyArray(1), 0);
    }

    private void applyEmptyStoreGroups() {
        // Leaves only the all-shops entry, selected.
        setStoreGroupsAdapter(buildAllShopsArray(1), 0);
    }

    private void applyForcedStoreGroups(JSONArray storeGroups) {
        // Used in add mode. It builds the same flat list as loadStoreGroupsFromDb directly from
        // JSON, sized with countStoreGroupEntries plus one. For example, groups with 2 and 1 shops
        // give 5 entries, so the array holds 6. The current spinner position is reapplied.
        Timber.i("Set store group force presta");

        if (storeGroups.length() <= 0) {
            return;
        }

        SpinnerItem[] storeGroupsAr = buildAllShopsArray(1);

        try {
            int total = countStoreGroupEntries(storeGroups);

            storeGroupsAr = buildAllShopsArray(total + 1);

            int i = 1;

            for (int j = 0; j < storeGroups.length(); j++) {
                JSONObject group = storeGroups.getJSONObject(j);

                String groupId = group.get("group_id").toString();

                storeGroupsAr[i++] = new SpinnerItem(group.get("name").toString(), groupId, false);

                if (group.has("shops") && group.getJSONArray("shops").length() > 0) {
                    JSONArray shops = group.getJSONArray("shops");

                    for (int k = 0; k < shops.length(); k++) {
                        JSONObject shop = shops.getJSONObject(k);

                        String shopId = shop.getString("id_shop");

                        storeGroupsAr[i++] = new SpinnerItem(shop.getString("name"), shopId, true);
                    }
                }
            }
        } catch (JSONException e) { Timber.e(e); }

        setStoreGroupsAdapter(storeGroupsAr, storeGroupsSpinner.getSelectedItemPosition());
    }

    private void saveStoreGroupsToDb(JSONArray storeGroups) {
        // Each group's shops are replaced in the database as soon as the group is read. The groups
        // themselves are collected and replaced in one delete-insert at the end, then the spinner
        // is rebuilt from the database. A group without a "shops" key keeps its old shop rows.
        Timber.i("Set store group to DB presta");

        List<ContentValues> allGroups = new ArrayList<>();

        for (int j = 0; j < storeGroups.length(); j++) {
            try {
                JSONObject group = storeGroups.getJSONObject(j);

                ContentValues storeGroup = new ContentValues();
                String groupId = group.getString("group_id");
                storeGroup.put("conn_id", connection.id);
                storeGroup.put("group_id", groupId);
                storeGroup.put("name", group.getString("name"));

                storeGroup.put("website", "");

                allGroups.add(storeGroup);

                if (group.has("shops")) {
                    List<ContentValues> allShops = new ArrayList<>();

                    JSONArray shops = group.getJSONArray("shops");

                    if (shops.length() > 0) {
                        for (int k = 0; k < shops.length(); k++) {
                            JSONObject shop = shops.getJSONObject(k);

                            ContentValues shopVal = new ContentValues();
                            shopVal.put("conn_id", connection.id);
                            shopVal.put("group_id", groupId);
                            shopVal.put("id_shop", shop.getString("id_shop"));
                            shopVal.put("name", shop.getString("name"));

                            allShops.add(shopVal);
                        }
                    }

                    StoreGroupShopDao shopsDao = new StoreGroupShopDao(context);

                    shopsDao.deleteStoreGroupShops(connection.id, StringUtils.toInt(groupId));
                    shopsDao.insertStoreGroupShops(allShops);
                }

            } catch (JSONException e) { Timber.e(e); }
        }

        StoreGroupDao storeGroupDao = new StoreGroupDao(context);

        storeGroupDao.deleteStoreGroups(connection.id);
        storeGroupDao.insertStoreGroups(allGroups);

        loadStoreGroupsFromDb();
    }

    private String getPasswordForSave() {
        // Decides whether the field text goes through StringUtils.hash. A QR password that has not
        // been edited stays as is. In edit mode the text is also kept when it equals the stored
        // userpass or is empty. In add mode anything else is hashed, empty text included.
        String password = passwordEdit.getText().toString();

        if (savedPassword == null || !savedPassword.equals(password)) {

            if (action.equals(ConnectionActionTask.ACTION_EDIT_CONNECTION)) {
                ConnectionRepository connectionRepository = new ConnectionRepository(context);
                Map<String, String> connectionRow = connectionRepository.loadConnection(connection.id);

                boolean encryptPass = !password.equals(connectionRow.get("userpass"))
                        && !password.equals("");

                if (encryptPass) {
                    password = StringUtils.hash(password);
                }
            } else {
                password = StringUtils.hash(password);
            }
        }

        return password;
    }

    private String getSelectedSslProtocol() {
        // Returns the protocol name at the spinner's position in this API level's list.
        int position = sslProtocolsSpinner.getSelectedItemPosition();

        return getSslProtocolsForApi()[position];
    }

    private String[] getSslProtocolsForApi() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return SslProtocols.OREO_PROTOCOLS;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return SslProtocols.LOLLIPOP_PROTOCOLS;
        } else {
            return SslProtocols.LEGACY_PROTOCOLS;
        }
    }

    private int indexOfSslProtocol(String protocol) {
        // Scans from the end, so the lowest matching index wins. 0 is returned when nothing
        // matches, for example when a stored protocol is not in this API level's list.
        String[] protocols = getSslProtocolsForApi();

        int index = 0;

        for (int i = protocols.length - 1; i >= 0; i--) {
            if (protocols[i].equals(protocol)) {
                index = i;
            }
        }

        return index;
    }

    private void loadStoreConfig() {
        // Fills the form from the stored connection row. A flag that is missing or not "1" leaves
        // its box unchecked, while get_title unchecks only on "0". The per-connection preferences
        // default to showing item ids and to the Auto protocol, and are written back when absent.
        // Push options are restored only in edit mode, and only when push is supported.
        Timber.i("Get store config");

        Map<String, String> connection = new ConnectionRepository(context).loadConnection(this.connection.id);

        if (connection != null && connection.size() > 0) {
            String url = connection.get("store_url");

            String storeTitle = connection.get("store_title");

            // Escaped single quotes in the stored title are unescaped before toDisplayText runs.
            storeTitle = storeTitle.replace("\\'", "'");
            storeTitleEdit.setText(StringUtils.toDisplayText(storeTitle));
            storeUrlEdit.setText(url);
            usernameEdit.setText(connection.get("username"));
            passwordEdit.setText(connection.get("userpass"));

            if (connection.get("ask_pass") != null
                    && connection.get("ask_pass").equals("1")) {
                askPasswordCheck.setChecked(true);
            } else {
                askPasswordCheck.setChecked(false);
            }

            if (connection.get("get_title") != null
                    && connection.get("get_title").equals("0")) {
                getTitleCheck.setChecked(false);
            }

            if (connection.get("status_colors") != null) {
                this.connection.statusColors = connection.get("status_colors");
            }
            if (connection.get("push_statuses") != null) {
                this.connection.pushStatuses = connection.get("push_statuses");
            }
            if (connection.get("order_statuses") != null) {
                this.connection.orderStatuses = connection.get("order_statuses");
            }
            if (connection.get("show_store_name") != null
                    && connection.get("show_store_name").equals("1")) {
                showStoreNameCheck.setChecked(true);
            } else {
                showStoreNameCheck.setChecked(false);
            }
            if (connection.get("show_product_thumb") != null
                    && connection.get("show_product_thumb").equals("1")) {
                showProductThumbsCheck.setChecked(true);
            } else {
                showProductThumbsCheck.setChecked(false);
            }
            if (connection.get("url_with_store_code") != null
                    && connection.get("url_with_store_code").equals("1")) {
                urlWithStoreCodeCheck.setChecked(true);
            } else {
                urlWithStoreCodeCheck.setChecked(false);
            }
            if (connection.get("connection_type") != null
                    && connection.get("connection_type").equals("1")) {
                connTypeSpinner.setSelection(1);
            } else {
                connTypeSpinner.setSelection(0);
            }

            if (!preferenceController.contains("show_item_id_on_push_title" + this.connection.id)) {
                preferenceController.putBoolean("show_item_id_on_push_title" + this.connection.id, true);
            }

            boolean visibility = preferenceController.getBoolean("show_item_id_on_push_title" + this.connection.id);

            showItemIdCheck.setChecked(visibility);

            if (!preferenceController.contains("ssl_protocol" + this.connection.id)) {
                preferenceController.putString("ssl_protocol" + this.connection.id, "Auto");
            }

            String protocol = preferenceController.getString("ssl_protocol" + this.connection.id);
            Timber.i("Request protocol: " + protocol);

            int position = indexOfSslProtocol(protocol);
            sslProtocolsSpinner.setSelection(position, true);

            String notSupported = preferenceController.getStringOrNull("push_notification_not_supported");

            if (notSupported != null && notSupported.equals("true")) {
                setPushEnabled(false);
                pushSoundsButton.setEnabled(false);
            } else {
                if (action.equals(ConnectionActionTask.ACTION_EDIT_CONNECTION)) {

                    if (connection.get("push_new_order") != null
                            && connection.get("push_new_order").equals("1")) {
                        newOrderPushCheck.setChecked(true);
                    } else {
                        newOrderPushCheck.setChecked(false);
                    }

                    if (connection.get("push_statuses") != null
                            && !connection.get("push_statuses").isEmpty()) {
                        orderStatusesPushCheck.setChecked(true);
                    } else {
                        orderStatusesPushCheck.setChecked(false);
                    }

                    if (connection.get("push_new_customer") != null
                            && connection.get("push_new_customer").equals("1")) {
                        newCustomerPushCheck.setChecked(true);
                    } else {
                        newCustomerPushCheck.setChecked(false);
                    }

                    String ringingValue = connection.get("play_notification_signal_until_it_is_reviewed");
                    boolean isRinging = ringingValue != null && ringingValue.equals("1");
                    ringingUntilReviewedCheck.setChecked(isRinging);
                }
            }

            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Counts as online only when there is an active network that is available and
            // connected or connecting.
            boolean isConnected = (conMgr.getActiveNetworkInfo() != null
                    && conMgr.getActiveNetworkInfo().isAvailable()
                    && conMgr.getActiveNetworkInfo().isConnectedOrConnecting());

            Timber.i("isConnectedOrConnecting: " + isConnected);

            // When the last store-group check is not dated today and the device is online,
            // ACTION_LOAD_STORE_GROUPS fetches groups and currencies. Otherwise the database
            // copies are shown and the form is collected again.
            boolean isAutomaticGroupsOutdated = !SettingsHelper.getInstance().isDateStoredToday(
                    "last_store_groups_check_" + this.connection.id);

            if (isAutomaticGroupsOutdated && isConnected) {
                connectionTask = new ConnectionActionTask(ConnectionActionTask.ACTION_LOAD_STORE_GROUPS);
                connectionTask.execute();
            } else {
                loadStoreGroupsFromDb();
                loadCurrencies();
                collectFormIntoConnection();
            }
        }
    }

    String getBaseUrl() {
        // Appends the entry script for the selected connector type unless the URL already contains
        // it. Position 1 gets MainApp.connectorPath and position 0 gets mobile-bridge.php?mob=1.
        String url = buildBaseUrl();

        if (connTypeSpinner.getSelectedItemPosition() == 1) {
            if (!url.contains(MainApp.connectorPath)) {
                url += MainApp.connectorPath;
            }
        }

        if (connTypeSpinner.getSelectedItemPosition() == 0) {
            if (!url.contains("mobile-bridge.php?mob=1")) {
                url += "mobile-bridge.php?mob=1";
            }
        }

        return url;
    }

    String buildBaseUrl() {
        String url = StringUtils.cleanUrl(storeUrlEdit.getText().toString());

        if (url.isEmpty()) {
            return url;
        }

        if (connection.protocol.equals("no SSL")) {
            if (!url.contains("http://")) {
                url = "http://" + url;
            }
        } else {
            if (!url.contains("https://")) {
                url = "https://" + url;
            }
        }

        if (url.charAt(url.length() - 1) != '/') {
            url += "/";
        }

        return url;
    }

    public void scanQrConfig() {
        // Opens the barcode CaptureActivity in QR mode with request code 321. The result is parsed
        // in onActivityResult.
        Timber.i("Scan QR config");

        Intent showQrtIntent = new Intent();
        showQrtIntent.setClass(ConnectionConfigActivity.this, CaptureActivity.class);
        showQrtIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(showQrtIntent, 321);
    }

    @Override
    public void onAction(DialogFragment dialog, NewConnectorDialog.DialogAction action) {
        // The dialog is closed first. The two actions then open a web page through ACTION_VIEW,
        // and any other action only dismisses the dialog.
        dialog.dismiss();

        if (action == NewConnectorDialog.DialogAction.GO_TO_DOCUMENTATION) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://help.example/mobile-assistant/user-manual")));
        } else if (action == NewConnectorDialog.DialogAction.INSTALL_NEW_APP) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.assistant.prestashop")));
        }
    }

    // confType 0 probes the connector path, 1 probes mobile-bridge.php
    private void detectConnectionType(final int confType, boolean showError) {
        // Requests the candidate URL with Ion and a 60 000 ms timeout. HTTP 200 selects that type
        // and reports its code. A failed type 0 moves on to type 1, and a failed type 1 leaves
        // type 1 selected and reports 1555568.
        String url = buildBaseUrl();

        String connectionUrl = "";

        if (confType == 1) {
            connectionUrl = url + "mobile-bridge.php?mob=1";
        } else if (confType == 0) {
            if (urlWithStoreCodeCheck.getVisibility() == View.VISIBLE && urlWithStoreCodeCheck.isChecked()) {
                // With the store-code option visible and checked, "index.php/" is removed from the
                // shared MainApp.connectorPath itself, so later requests that read it use the
                // shortened path too.
                MainApp.connectorPath = MainApp.connectorPath.replace("index.php/", "");
            }
            connectionUrl = url + MainApp.connectorPath;
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.wg_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();

        Timber.i("Detected connection with ION");

        LoadBuilder<Builders.Any.B> loadBuilder = Ion.with(context);
        loadBuilder.load(connectionUrl);
        RequestBuilder requestBuilder = (Builders.Any.B) loadBuilder;
        requestBuilder.setTimeout(60 * 1000);
        requestBuilder.setLogging("DEBUG_MA", Log.VERBOSE);
        ((Builders.Any.B) requestBuilder)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A null result means no HTTP response came back at all; this is reported
                        // as error 1555552 and the probe stops without trying the other type.
                        if (result == null) {
                            new ErrorHandler(context, activity).showError(1555552);
                            return;
                        }

                        int code = result.getHeaders().code();

                        ErrorHandler errorHandler = new ErrorHandler(context, activity);

                        if (code == HttpURLConnection.HTTP_OK) {
                            Timber.i("Detected connection with ION success");

                            if (confType == 0) {
                                connTypeSpinner.setSelection(0);
                                errorHandler.showError(1555569);
                            } else if (confType == 1) {
                                connTypeSpinner.setSelection(1);
                                errorHandler.showError(1555570);
                            } else {
                                connTypeSpinner.setSelection(1);
                                errorHandler.showError(1555568);
                            }

                            return;
                        }

                        if (confType == 0) {
                            connTypeSpinner.setSelection(1);
                            detectConnectionType(1, true);
                            return;
                        }

                        connTypeSpinner.setSelection(1);

                        errorHandler.showError(1555568);
                    }
                });
    }

    private void showNewConnectorDialog() {
        NewConnectorDialog dialog = new NewConnectorDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "new_connector_detected_dialog");
    }

    private void setPushEnabled(boolean enable) {
        // The checkboxes are enabled only when the global push_enable preference (default true)
        // and the argument are both true. For example, push_enable false with enable true gives
        // disabled. A device flagged as unsupported also gets all three boxes unchecked.
        boolean enablePush = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_enable", true);

        if (enablePush) {
            enablePush = enable;
        }

        String notSupported = new PreferenceController(context).getStringOrNull("push_notification_not_supported");
        boolean pushNotificationNotSupported = notSupported != null && notSupported.equals("true");

        if (pushNotificationNotSupported) {
            newOrderPushCheck.setChecked(false);
            orderStatusesPushCheck.setChecked(false);
            newCustomerPushCheck.setChecked(false);
            enablePush = false;
        }

        Timber.i("enablePush: " + enablePush);

        newOrderPushCheck.setEnabled(enablePush);
        orderStatusesPushCheck.setEnabled(enablePush);
        newCustomerPushCheck.setEnabled(enablePush);
        orderStatusButton.setEnabled(enablePush);
    }

    private SpinnerItem[] buildBaseCurrencyArray(int size) {
        // Returns an array of the given size with only slot 0 filled: the base-currency entry with
        // the value base_currency. Callers fill the rest, so size 1 gives the base entry alone.
        SpinnerItem[] arr = new SpinnerItem[size];

        arr[0] = new SpinnerItem(this.getResources().getString(R.string.str_base_currency), "base_currency");

        return arr;
    }

    private SpinnerItem[] buildAllShopsArray(int size) {
        // Slot 0 holds the all-shops entry with the value "-1" and the same flag true that shop
        // entries carry. The rest is left for the caller.
        SpinnerItem[] arr = new SpinnerItem[size];

        Resources resources = this.getResources();

        arr[0] = new SpinnerItem(resources.getString(R.string.str_all_shops), "-1", true);

        return arr;
    }

    private int countStoreGroupEntries(JSONArray groups) throws JSONException {
        // Counts one entry per group plus its shops. For example, groups with 3 and 0 shops give
        // 4.
        if (groups.length() <= 0) {
            return 0;
        }

        int counter = 0;

        for (int i = 0; i < groups.length(); i++) {
            counter++;

            JSONObject group = groups.getJSONObject(i);

            if (group.has("shops")) {
                counter += group.getJSONArray("shops").length();
            }
        }

        return counter;
    }

    private JSONArray removeDuplicateCurrencies(JSONArray currencies) {
        // Keeps the first entry for each code, in the original order; for example, USD, EUR, USD
        // gives USD, EUR. An entry that lacks a code or a name throws JSONException and is logged
        // and skipped.
        Timber.i("Remove duplicates");

        JSONArray currenciesArray = new JSONArray();

        Map<String, String> currenciesMap = new HashMap<>();

        int i = 0;

        for (int j = 0; j < currencies.length(); j++) {
            try {
                JSONObject currency = currencies.getJSONObject(j);

                if (currenciesMap.containsKey(currency.getString("code"))) {
                    continue;
                } else {
                    currenciesMap.put(currency.getString("code"), currency.getString("name"));

                    currenciesArray.put(i++, currency);
                }
            } catch (JSONException e) { Timber.e(e); }
        }

        return currenciesArray;
    }
}
