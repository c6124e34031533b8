/*
 * Handles the upgrade dialog's installation-instructions button. It sends an analytics tap event
 * and logs any failure, then opens MainApp.installHelpUrl through an ACTION_VIEW intent started
 * from the owning task's context.
 */
package com.tordabex;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

class InstallInstructionsListener implements DialogInterface.OnClickListener
{

    final UpgradeDialogTask task;

    InstallInstructionsListener(UpgradeDialogTask upgradeDialogTask)
    {
        task = upgradeDialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

        // The tracking call is wrapped so that an exception there is only logged and never stops
        // the help page from opening.
        try
        {
            MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Tap button")
                    .setAction("Installation instructions")
                    .build());
        }
        catch (Exception ex)
        {
            Timber.e(ex);
        }

        Uri uri = Uri.parse(MainApp.installHelpUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        task.context.startActivity(intent);
    }
}
