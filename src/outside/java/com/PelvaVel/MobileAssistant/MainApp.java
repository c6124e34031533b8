/*
 * Application subclass that stores itself as a static instance when constructed and holds app-wide
 * constants, the analytics tracker and the billing processor. In onCreate the steps run in order:
 * fill the connector and version constants, create the tracker from trackingId, build the billing
 * config from ContentLoader's in-app and subscription SKUs, start crash reporting and finally call
 * billingChecker. Crash reports go silently to the annotation's formUri with the listed fields.
 */
package com.PelvaVel.MobileAssistant;

import android.app.Application;

import java.util.Arrays;
import java.util.HashMap;

import com.PelvaVel.MobileAssistant.billing.ContentLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.a.a.a.ag;
import org.a.a.a.bf;
import org.a.a.a.e;
import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
                formUri = "http://crash-reports.example/mobile_assistant_crash_reporting/logs_receiver.php?access_key=ACCESS_KEY_PLACEHOLDER",
                mode = ReportingInteractionMode.SILENT,
                customReportContent = {
                        ReportField.APP_VERSION_CODE,
                        ReportField.APP_VERSION_NAME,
                        ReportField.BUILD,
                        ReportField.PACKAGE_NAME,
                        ReportField.USER_CRASH_DATE,
                        ReportField.CUSTOM_DATA,
                        ReportField.STACK_TRACE
                }
)
public class MainApp extends Application {
    // These hold their initial values until initConstants runs in onCreate; reads made earlier see
    // the empty strings and schemaVersion 1.
    public static String versionRevision = "", connectorPath = "", helpUrl = "", updateHelpUrl = "";
    public static int schemaVersion = 1;
    public static String appVersion = "1.0.0";
    private static MainApp instance;
    private ag billingProcessor;
    private Tracker tracker;
    private static String trackingId = "";

    public static String getTrackingId() {
        return trackingId;
    }

    public MainApp() {
        // Set in the constructor, so getInstance returns this object even before onCreate; before
        // the framework constructs the application it returns null.
        instance = this;
    }

    public static MainApp getInstance() {
        return instance;
    }

    HashMap valueMap = new HashMap();
    // This field initializer runs during construction, so billingChecker receives this before
    // onCreate has run.
    private final e billingChecker = new e(this, new BillingListener(this));

    private void initConstants() {
        connectorPath = "index.php?fc=module&module=mobassistantconnector&controller=mobassistantconnector";
        schemaVersion = 10;
        appVersion = "1.0.9";
        helpUrl = "http://help.example/3-prestashop-mobile-assistant-installation-instructions";
        updateHelpUrl = helpUrl + "#TOC-Prestashop-Mobile-Connector-Update";
        // Built from schemaVersion, so it must follow that assignment; with 10 it reads
        // "$Revision: 10 $".
        versionRevision = "$Revision: " + schemaVersion + " $";
    }

    synchronized public Tracker getTracker() {
        return tracker;
    }

    public ag getBillingProcessor() {
        return billingProcessor;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before the tracker below is created from it.
        trackingId = "UA-00000000-0";

        initConstants();

        tracker = GoogleAnalytics.getInstance(this).newTracker(trackingId);

        // The in-app and subscription SKU lists are added to one config, which is then combined
        // with billingChecker.
        bf billingConfig = bf.a().a("inapp", Arrays.asList(new String[]{ContentLoader.getInAppSku()}));
        billingConfig.a("subs", Arrays.asList(new String[]{ContentLoader.getSubscriptionSku()}));
        billingProcessor = ag.a(billingChecker, billingConfig);

        // ACRA reads its settings from the @ReportsCrashes annotation on this class.
        ACRA.init(this);

        // Called last, after billingProcessor has been assigned.
        billingChecker.b();
    }

}
