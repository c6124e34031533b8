/*
 * Handles the upgrade dialog's how-to-upgrade button. It records a tap event with the app's
 * analytics tracker, then opens MainApp.updateHelpUrl through a view intent started from the
 * dialog task's context.
 */
package com.tordabex;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;

class HowToUpgradeListener implements DialogInterface.OnClickListener
{

    final UpgradeDialogTask task;

    HowToUpgradeListener(UpgradeDialogTask upgradeDialogTask)
    {
        task = upgradeDialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // A failure while sending the analytics event is swallowed, so the help page still opens.
        try
        {
            MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Tap button")
                    .setAction("How to upgrade")
                    .build());
        }
        catch (Exception ex)
        {

        }
        Uri uri = Uri.parse(MainApp.updateHelpUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        task.context.startActivity(intent);
    }
}
