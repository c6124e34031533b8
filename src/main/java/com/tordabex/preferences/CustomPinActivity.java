/*
 * A PIN screen built on lollipin's AppLockActivity. After a correct PIN it turns the app lock back
 * on for the request types it handles. Its forgot-PIN dialog resets the app: it removes the lock
 * configuration, deletes the local connection database, selects connection 0, asks the parent
 * activity to reload connections and clears the push preferences. Each of these steps runs in its
 * own try block, so one failure does not stop the rest, and then the screen closes.
 */
package com.tordabex.preferences;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.notification.PushNotifications;
import com.tordabex.utils.DatabaseManager;
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import timber.log.Timber;

public class CustomPinActivity extends AppLockActivity {

    @Override
    public void onPinFailure(int i) {

    }

    @Override
    public void onPinSuccess(int i) {
        // The type defaults to 4 when the intent has no extras or no "type" int. Types 3 and 4
        // turn the lock back on; any other type leaves it as it is.
        int phase = 4;
        if (getIntent().getExtras() != null) {
            phase = getIntent().getExtras().getInt("type", 4);
        }

        Timber.d("onPinSuccess: " + phase);
        switch (phase) {
            case 4:
            case 3:
                LockManager.getInstance().getAppLock().enable();
                break;
        }
    }

    @Override
    public int getPinLength() {
        return super.getPinLength();
    }

    @Override
    public void showForgotDialog() {
        final TextView message = new TextView(this);
        final SpannableString s = new SpannableString(this.getText(R.string.forgot_pincode_dialog_message));
        message.setText(s);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.forgot_pincode_dialog_title));
        // Adds 35 pixels of padding on every side of the message view.
        builder.setView(message, 35, 35, 35, 35);
        builder.setPositiveButton(getResources().getString(R.string.positive_button),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1)
            {
                // Forgotten PIN: drop the lock together with all stored connection data
                try {
                    LockManager.getInstance().getAppLock().disableAndRemoveConfiguration();
                } catch (Exception ex) {
                    Timber.e(ex, "Removing the PIN lock failed");
                }
                try {
                    // The open database is closed first, or the app goes on reading the deleted file.
                    DatabaseManager.getInstance(getApplicationContext()).close();
                    getApplicationContext().deleteDatabase("StoreAssistant.db");
                    MainApp.getInstance().setCurrentConnectionById(0);
                } catch (Exception ex) {
                    Timber.e(ex, "Clearing the connection database failed");
                }
                // appContext is cast to ParentActivity. If it holds another type or null, the
                // resulting exception is logged and the step is skipped.
                try {
                    ((ParentActivity) ParentActivity.appContext).refreshConnections();
                } catch (Exception ex) {
                    Timber.e(ex, "Refreshing connections failed");
                }
                try {
                    PushNotifications.PushSettingsHelper.clearPreferences();
                } catch (Exception ex) {
                    Timber.e(ex, "Clearing push preferences failed");
                }

                // finish runs after all four steps, whatever any of them threw.
                finish();
            }
        });
        // Cancel only closes the dialog; the lock and the stored data stay as they are.
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {}
        });
        builder.setCancelable(true);
        builder.show();
    }

}
