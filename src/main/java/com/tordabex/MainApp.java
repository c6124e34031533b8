/*
 * Application object that holds app-wide helpers and the user's current store connection,
 * reachable anywhere through getInstance once the framework has constructed it. onCreate builds
 * the shared helpers and sets up logging, crash reporting, analytics, the PIN app lock, language
 * and notification channels. It also fills the static configuration values. The current connection
 * is loaded lazily from the current_connection preference and the connection repository. The
 * setters keep that preference in step with the in-memory field, except setCurrentConnection,
 * which changes memory only.
 */
package com.tordabex;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentManager;

import io.fabric.sdk.android.Fabric;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.account.AuthManager;
import com.tordabex.account.UserAccountManager;
import com.tordabex.connection.sync.ConnectionSync;
import com.tordabex.connection.Connection;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.in_app_billing.BillingManager;
import com.tordabex.notification.NotificationHelper;
import com.tordabex.push.PushHandler;
import com.tordabex.preferences.CustomPinActivity;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.Logger;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import timber.log.Timber;

@ReportsCrashes(
        mode = ReportingInteractionMode.SILENT,
        customReportContent = {
                ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.BUILD, ReportField.PACKAGE_NAME,
                ReportField.USER_CRASH_DATE, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE
        }, formUri = "https://crash-reports.example/mobile_assistant_crash_reporting/logs_receiver.php?access_key=ACCESS_KEY")

public class MainApp extends MultiDexApplication {

    // Set in the constructor, so it refers to the Application instance the framework creates.
    private static MainApp instance;

    private static String analyticsId = "";

    private String currentScreen;
    private Tracker tracker;

    private Connection currentConnection;
    private FragmentManager fragmentManager;

    private Map<String, String> baseParams = new HashMap<>();
    private Map<String, String> baseCookies = new HashMap<>();

    // Static defaults used until initConstants overwrites them in onCreate; they keep these values
    // in a process where onCreate returns early.
    public static int minModuleVersion = 1;
    public static int retryCount = Integer.MAX_VALUE;
    public static int moduleResponseMinVersion = Integer.MAX_VALUE;
    public static String connectorPath = "";
    public static String installHelpUrl = "";
    public static String updateHelpUrl = "";
    public static String statusColorMap = "";

    // These flags are only stored here; other code sets and reads them through the accessors.
    private boolean twoPane = false;
    private boolean appLocked;
    private boolean ready;

    private EventBus appState;
    private AuthManager appServices;
    private ConnectionSync dataStore;
    private UserAccountManager stateTracker;
    private BillingManager billingManager;
    private PushHandler pushHandler;

    public MainApp() {
        instance = this;
    }

    // Runs in onCreate after ACRA is set up and before the analytics tracker is built; the colour
    // map is a JSON object from status keys to hex colour strings.
    private void initConstants() {
        connectorPath = "index.php?fc=module&module=mobassistantconnector&controller=mobassistantconnector";
        minModuleVersion = 63;
        retryCount = 23;
        installHelpUrl = "http://help.example/3-prestashop-mobile-assistant-installation-instructions";
        updateHelpUrl = "http://help.example/3-prestashop-mobile-assistant-installation-instructions#TOC-Prestashop-Mobile-Connector-Update";
        statusColorMap = "{\"3\":\"#FF8C00\",\"2\":\"#32CD32\",\"1\":\"#4169E1\",\"10\":\"#4169E1\",\"7\":\"#ec2e15\",\"6\":\"#DC143C\",\"5\":\"#108510\",\"4\":\"#8A2BE2\",\"9\":\"#FF69B4\",\"8\":\"#8f0621\",\"13\":\"#FF69B4\",\"11\":\"#4169E1\",\"12\":\"#32CD32\"}";
        moduleResponseMinVersion = 50;
    }

    public static MainApp getInstance() {
        return instance;
    }

    // Returns null only when the key was never stored or no connection can be found; whenever it
    // falls back to the first connection, that id is written back so the preference holds a usable
    // id.
    private Connection loadCurrentConnection() {
        ConnectionRepository connectionRepository = new ConnectionRepository(getApplicationContext());

        PreferenceController preferenceController = new PreferenceController(getApplicationContext());

        if (!preferenceController.contains("current_connection")) {
            return null;
        }
        int connectionId;
        Connection connection = null;

        connectionId = preferenceController.getInt("current_connection");
        // An id kept as a string is read and stored again as an int
        if (connectionId < 0) {
            String value = preferenceController.getString("current_connection");
            // If the string form is empty the id stays negative, so the lookup by id is skipped
            // and the first stored connection is used; otherwise the value parsed by
            // StringUtils.toInt replaces the id and is saved back as an int.
            if (!value.isEmpty()) {
                connectionId = StringUtils.toInt(value);
                preferenceController.removeKey("current_connection");
                preferenceController.putInt("current_connection", connectionId);
            }
        }

        if (connectionId > 0) {
            connection = connectionRepository.getConnectionById(connectionId);
        }

        // Fall back to the first stored connection
        if (connectionId <= 0 || connection == null) {
            connection = connectionRepository.getFirstConnection();
            if (connection != null) {
                preferenceController.putInt("current_connection", connection.id);
            }
        }

        return connection;
    }

    public void setDebugLogging(boolean toLog) {

    }

    // Crashlytics stays disabled unless Constants.TEST_MODE is true; ACRA is set up separately in
    // onCreate from the ReportsCrashes settings on this class.
    private void initCrashReporting() {
        Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
        CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();
        coreBuilder.disabled(!Constants.TEST_MODE);
        crashlyticsBuilder.core(coreBuilder.build());
        Fabric.with(this, crashlyticsBuilder.build());
    }

    // Returns false inside LeakCanary's analysis process, where onCreate then stops before any
    // other setup.
    private boolean installLeakCanary() {
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            return false;
        }
        com.squareup.leakcanary.LeakCanary.install(this);
        return true;
    }

    private void initLogging() {
        if (Constants.ENABLE_LOGGING) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes in secondary dex files
        // can be loaded.
        MultiDex.install(this);
    }

    public boolean isAppLocked() {
        return appLocked;
    }

    public void setTwoPane(boolean twoPane) {
        this.twoPane = twoPane;
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return super.createConfigurationContext(overrideConfiguration);
    }

    public Context getAppContext() {
        return getBaseContext();
    }

    // After a clear, or after a set by id or name that found nothing, the next call reads the
    // preference again, which may fall back to the first connection and persist it.
    public Connection getCurrentConnection() {
        if (currentConnection == null) {
            currentConnection = loadCurrentConnection();
            onConnectionChanged();
        }

        return currentConnection;
    }

    public boolean isReady(){
        return ready;
    }

    public EventBus getAppState() {
        return appState;
    }

    public static int resolveStatus(String light){
        return 1;
    }

    public ConnectionSync getDataStore() {
        return dataStore;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public PushHandler getPushHandler() {
        return pushHandler;
    }

    public String getCurrentScreen() {
        return currentScreen;
    }

    public synchronized Tracker getTracker() {
        return tracker;
    }

    public UserAccountManager getStateTracker() {
        return stateTracker;
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onCreate() {
        super.onCreate();

        if(!installLeakCanary()){
            return;
        }
        com.google.firebase.FirebaseApp.initializeApp(this);
        appServices = new AuthManager();
        appState = new EventBus();
        dataStore = new ConnectionSync();
        stateTracker = new UserAccountManager();
        initLogging();
        initCrashReporting();
        ACRA.init(this);
        // The id must be set before newTracker reads it below.
        analyticsId = "UA-XXXXXXXX-X";
        initConstants();
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        tracker = googleAnalytics.newTracker(analyticsId);


        LockManager lockManager = LockManager.getInstance();
        lockManager.enableAppLock(this, CustomPinActivity.class);
        lockManager.getAppLock().setLogoId(R.drawable.lock_icon);
        lockManager.getAppLock().setShouldShowForgot(true);
        lockManager.getAppLock().setTimeout(500L);

        boolean isAppLockEnabled = lockManager.isAppLockEnabled();
        Logger.log("isAppLockEnabled: " + isAppLockEnabled);

        SettingsHelper.getInstance().applyLanguage();

        // Notification channels exist only from Android O, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationHelper.createNotificationChannels(this);
        }
        pushHandler = new PushHandler(getApplicationContext());
    }

    public void setAppLocked(boolean appLocked) {
        this.appLocked = appLocked;
    }

    public void setCurrentScreen(String currentScreen) {
        this.currentScreen = currentScreen;
    }

    public AuthManager getAppServices() {
        return appServices;
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    public void setReady(boolean state) {
        ready = state;
    }

    private void onConnectionChanged() {

    }

    // Zero or a negative id clears the field without touching the preference. An id the repository
    // does not return also leaves the field null and the stored id unchanged, so a later
    // getCurrentConnection reloads from that stored id.
    public void setCurrentConnectionById(int connectionId) {
        if(connectionId <= 0){
            currentConnection = null;
            return;
        }
        currentConnection = new ConnectionRepository(getApplicationContext()).getConnectionById(connectionId);
        Timber.i("setCurrentConnection: " + currentConnection);
        if(currentConnection == null){
            return;
        }
        new PreferenceController(getApplicationContext()).putInt("current_connection", currentConnection.id);
        onConnectionChanged();
    }

    // Same flow as setCurrentConnectionById, but the lookup is by uid; a null name clears the
    // field and leaves the preference as it is.
    public void setCurrentConnectionByName(String name) {
        if(name == null){
            currentConnection = null;
            return;
        }
        currentConnection = new ConnectionRepository(getApplicationContext()).getConnectionByUid(name);
        Timber.i("setCurrentConnection: " + currentConnection);
        if(currentConnection == null){
            return;
        }
        new PreferenceController(getApplicationContext()).putInt("current_connection", currentConnection.id);
        onConnectionChanged();
    }

    // Unlike the lookup setters, null is ignored and the current_connection preference is not
    // updated, so after clearCurrentConnection the connection stored earlier is loaded again.
    public void setCurrentConnection(Connection value) {
        if(value == null){
            return;
        }
        currentConnection = value;
        onConnectionChanged();
    }

    // Only clears memory; the next getCurrentConnection call reloads from the current_connection
    // preference.
    public void clearCurrentConnection(){
        this.currentConnection = null;
    }
}
