/*
 * Builds and shows the upgrade alert on the thread it runs on, which ModuleUpdateChecker makes the
 * UI thread. It titles the alert with the app name and always offers installation instructions. It
 * adds a how-to-upgrade button only when canUpgrade is set, and both buttons use listeners that
 * read this task's context. Dismissing the alert clears the ready flag that ModuleUpdateChecker
 * set before posting the task.
 */
package com.tordabex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.PelvaVel.MobileAssistant.R;

import timber.log.Timber;

class UpgradeDialogTask implements Runnable
{

    final Context context;
    final String message;
    final boolean canUpgrade;
    final Activity activity;

    UpgradeDialogTask(ModuleUpdateChecker moduleUpdateChecker, Context context, String message, boolean canUpgrade, Activity activity)
    {
        this.context = context;
        this.message = message;
        this.canUpgrade = canUpgrade;
        this.activity = activity;
    }

    @Override
    public void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.myDialog));

        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.view_installation_instructions_text, new InstallInstructionsListener(this));

        if (canUpgrade)
        {
            builder.setPositiveButton(R.string.str_how_upgrade, new HowToUpgradeListener(this));
        }

        final Dialog dialog;
        dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Runs on any dismissal, whichever button was tapped or if the alert was
                // cancelled, so the next upgrade message can show.
                MainApp.getInstance().setReady(false);
            }
        });

        // A finishing activity gets no dialog, and a window token that is no longer valid is
        // logged instead of crashing.
        if (!activity.isFinishing())
        {
            try
            {
                dialog.show();
            }
            catch (WindowManager.BadTokenException e)
            {
                Timber.e(e);
            }
        }
    }

}
