/*
 * Tracks the store module's version for the current connection and decides whether features need a
 * newer module. Revision strings are parsed into build numbers and stored per connection in
 * preferences. Version checks compare a connection's moduleVersion with builds looked up in
 * VersionTable. Upgrade messages are posted to the activity's UI thread as an UpgradeDialogTask.
 */
package com.tordabex;

import android.app.Activity;
import android.content.Context;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.compatibility.VersionTable;
import com.tordabex.connection.Connection;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.StringUtils;

import timber.log.Timber;

public class ModuleUpdateChecker
{

    private static ModuleUpdateChecker instance;
    /**
     * Shared application context, filled in lazily on the first getInstance call and used for
     * preference writes.
     */
    private static Context context;

    public static ModuleUpdateChecker getInstance()
    {
        if (context == null)
        {
            context = MainApp.getInstance().getAppContext();
        }

        if (instance == null)
        {
            instance = new ModuleUpdateChecker();
        }
        return instance;
    }

    private ModuleUpdateChecker()
    {
    }

    /**
     * Stores the build under a key for each connection id, e.g. id 3 and build 120 give
     * module_version_3 = 120. Builds of zero or less and negative connection ids are ignored.
     */
    public void saveModuleVersion(int build)
    {

        if (build <= 0)
        {
            return;

        }
        if (MainApp.getInstance().getCurrentConnection().id < 0)
        {
            return;
        }

        PreferenceController preferenceController = new PreferenceController(context);

        preferenceController.putInt("module_version_" + MainApp.getInstance().getCurrentConnection().id, build);
    }

    public static int parseRevision(String revision)
    {
        // Null input and the literal text "null" both count as no revision and yield 0.
        if (revision == null || revision.equals("null"))
        {
            return 0;
        }

        int result = 0;
        if (revision.length() > 0)
        {
            // Strips keyword-style markers, e.g. "$Revision: 512 $" becomes "512" before
            // conversion. Input that is empty after stripping stays 0.
            revision = revision.replace("$", "").replace("Revision:", "").trim();
            if (revision.length() > 0)
            {
                result = StringUtils.toInt(revision);
            }
        }

        return result;
    }

    /**
     * The connection qualifies when its version is at least MainApp.minModuleVersion.
     */
    public boolean isAtLeastMinimumVersion(Connection connection)
    {
        return connection.moduleVersion >= MainApp.minModuleVersion;
    }

    public void saveRevision(String revision)
    {

        try
        {
            // Any exception from parsing or saving is logged and not passed to the caller.
            saveModuleVersion(parseRevision(revision));
        }
        catch (Exception ex)
        {
            Timber.e(ex);
        }
    }

    public void showUpgradeDialog(Activity activity, Context context, int moduleId)
    {

        String minRequiredVer = VersionTable.getVersion(moduleId);
        // Passes true as the new-feature flag, so this dialog always offers the how-to-upgrade
        // button, with the required version filled into the message.
        showUpgradeMessage(activity, context.getResources().getString(R.string.new_version_requires).replace("[module_version]", minRequiredVer), true, context);
    }

    /**
     * The ready flag allows one upgrade message at a time. It is set once the dialog is going to
     * be shown, and it is cleared by the dialog's dismiss listener.
     */
    public void showUpgradeMessage(Activity activity, final String msgText, final boolean isNewFeature, final Context context)
    {

        if (MainApp.getInstance().isReady())
        {
            return;
        }

        if (activity == null)
        {
            return;
        }

        if (activity.isFinishing())
        {
            return;
        }
        MainApp.getInstance().setReady(true);

        Runnable dialogRunnable = new UpgradeDialogTask(this, context, msgText, isNewFeature, activity);

        activity.runOnUiThread(dialogRunnable);
    }

    public boolean isModuleCompatible(Connection selectedConnection, int moduleVersion)
    {
        int version = VersionTable.getBuildFor(selectedConnection.getVersion(), moduleVersion);
        // A -1 from the table means there is no build requirement for this version pair, so the
        // module counts as compatible.
        return version == -1 || selectedConnection.moduleVersion >= version;
    }

    public boolean isModuleSupported(int moduleVersion)
    {
        Connection currentConnection = MainApp.getInstance().getCurrentConnection();
        // With no current connection, no feature counts as supported.
        if (null == currentConnection)
        {
            return false;
        }
        int version = currentConnection.moduleVersion;
        int minimumSupport = VersionTable.getBuild(moduleVersion);

        return minimumSupport == -1 || version >= minimumSupport;
    }

}
