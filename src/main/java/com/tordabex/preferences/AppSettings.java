/*
 * Hosts the app preference screen and keeps it in step with SharedPreferences. It loads the XML
 * preferences and shows the chosen language and week-start entries as summaries. Below Android O
 * it manages the notification sound, vibration and light options itself; on O and later it sends
 * the user to the system notification settings. A change listener, registered in onResume and
 * removed in onStop, updates summaries and enabled states, and a language change sets langChanged
 * so that onStop refreshes the home-screen widgets. It also acts as the log switcher's send
 * listener, mailing the log file and offering to delete it when the mail app returns.
 */
package com.tordabex.preferences;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.app_widget.widget.MobileAssistantWidgetMain;
import com.tordabex.app_widget.widget.WidgetUpdateTask;
import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

import java.io.File;

public class AppSettings extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		LogSwitcherPreference.SendLogListener {
	/**
	 * The activity is captured in onCreate and used by every later method, so none of them may run
	 * before onCreate.
	 */
	Context context;
	/**
	 * The four push checkboxes are looked up only below Android O. On O and later they stay null,
	 * so updateSoundPrefsEnabled may only be called on older versions.
	 */
	CheckBoxPreference pushEnabledPref;
	CheckBoxPreference pushVibroPref;
	CheckBoxPreference pushLightPref;
	CheckBoxPreference pushSoundPref;
	/**
	 * Set when the language preference changes while the listener is registered, and read in
	 * onStop. Once true it stays true for the life of this fragment, so every later onStop also
	 * refreshes the widgets.
	 */
	boolean langChanged = false;

    private LogSwitcherPreference logSwitcherPreference;

	/**
	 * Keys of the RingtonePreference entries. Each must exist in pref_app_settings as a ringtone
	 * preference, or the casts in updateRingtoneSummary and updateSoundPrefsEnabled fail.
	 */
	public static String[] soundPreferenceKeys = new String[] {"push_sound_new_order", "push_sound_order_status_changed",
		"push_sound_new_customer"};

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = getActivity();

		try {
			MainApp.getInstance().getTracker().setScreenName("App Settings Screen");
			MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e1) {
			Timber.e(e1);
		}

		addPreferencesFromResource(R.xml.pref_app_settings);
        // From Android O the system controls sound, vibration and light per notification channel,
        // so this branch only wires a shortcut to the app's system notification settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Preference notificationPref =
                    findPreference("open_app_notification_settings");
            notificationPref.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());

                startActivity(intent);
                return true;
            });
        } else {
            // On older versions each ringtone's title is shown as its summary, and the push
            // sub-options are greyed out when push is off.
            for (String currKey : soundPreferenceKeys) {
                updateRingtoneSummary(currKey);
            }

            pushEnabledPref = (CheckBoxPreference) findPreference("push_enable");
            pushVibroPref = (CheckBoxPreference) findPreference("push_vibro");
            pushLightPref = (CheckBoxPreference) findPreference("push_light");
            pushSoundPref = (CheckBoxPreference) findPreference("push_sound");

            updateSoundPrefsEnabled();
        }

        ListPreference langPref_main = (ListPreference) findPreference("Lang");
		// getEntry returns the readable label of the stored value, which becomes the summary.
		// onSharedPreferenceChanged repeats this so the summary follows later changes.
		findPreference("Lang").setSummary(langPref_main.getEntry());

        ListPreference weekStartsPref = (ListPreference) findPreference("WeekStarts");
        findPreference("WeekStarts").setSummary(weekStartsPref.getEntry());

		// Registers this fragment so that the log preference's report action calls onReportClick.
		logSwitcherPreference = (LogSwitcherPreference) findPreference("switch_log");
        logSwitcherPreference.setOnSendLogListener(this);
	}

	@Override
    public void onPause() {
		super.onPause();
	}

	@Override
    public void onResume() {
		super.onResume();
		// The listener lives from onResume to onStop. Ringtone summaries are re-read below so that
		// changes made while the screen was away are shown.
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Widgets are refreshed every time the screen resumes, whether or not the language
		// changed.
		refreshWidgets("Lang");

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            for (String currKey : soundPreferenceKeys) {
                updateRingtoneSummary(currKey);
            }
        }
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
		if (key.equals("Lang")) {
			// The toast is shown only while the fragment is attached and not leaving, because
			// getResources needs an attached fragment. The summary update below still runs in
			// every case.
			if (isAdded() && !isDetached() && !isRemoving()) {
				Toast.makeText(
						context,
						getResources().getString(
								R.string.pref_lang_summary),
						Toast.LENGTH_LONG).show();
			}

			langChanged = true;

            ListPreference langPref = (ListPreference) findPreference("Lang");
			findPreference("Lang").setSummary(langPref.getEntry());
		}

		if (key.equals("WeekStarts")) {
            ListPreference weekStartsPref = (ListPreference) findPreference("WeekStarts");
            findPreference("WeekStarts").setSummary(weekStartsPref.getEntry());
		}

        // Below O, any key change refreshes all ringtone summaries, not only the one that changed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (key.equals("push_enable")) {
                updateSoundPrefsEnabled();
            }

            for (String currKey : soundPreferenceKeys) {
                updateRingtoneSummary(currKey);
            }
        }
	}

	@Override
    public void onStop() {
		super.onStop();

		// This removes the registration made in onResume.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		if (langChanged) {
			refreshWidgets("Lang");
		}
	}

	private void refreshWidgets(String key) {
		ComponentName widget = null;

		// Only the "Lang" key triggers any work; every other key returns without effect.
		if (key.equals("Lang")) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
            // If the widget class cannot be loaded, the error is logged and no widget is updated.
            String componentName = MobileAssistantWidgetMain.class.getName();
            try {
                widget = new ComponentName(context, Class.forName(componentName));
            } catch (ClassNotFoundException e) {
                Timber.e(e);
            }

			if (widget == null) {
				return;
			}

			// These are the ids of all placed instances of the main widget, and the list may be
			// empty. The update task receives them both directly and as the EXTRA_APPWIDGET_ID
			// extra.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
			Intent init = new Intent();
			init.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			init.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);

			new WidgetUpdateTask(context, appWidgetIds, init).execute();
		}
	}

	private void updateRingtoneSummary(String key) {
		RingtonePreference preference = (RingtonePreference) findPreference(key);
		// Reads the stored ringtone URI for this key and falls back to the default-sound string
		// resource when none is set. If RingtoneManager cannot resolve the URI, the summary is
		// left unchanged.
		String defaultSound =
				getPreferenceManager().getSharedPreferences().getString(preference.getKey(),
						getResources().getString(R.string.str_default_sound));
		Ringtone defaultRingtone =
				RingtoneManager.getRingtone(context, Uri.parse(defaultSound));

		if (defaultRingtone != null) {
			preference.setSummary(defaultRingtone.getTitle(context));
		}
	}

	private void updateSoundPrefsEnabled() {
		// The vibration, light and sound options and each ringtone choice all follow the master
		// push checkbox.
		boolean pushEnabled = pushEnabledPref.isChecked();
		pushVibroPref.setEnabled(pushEnabled);
		pushLightPref.setEnabled(pushEnabled);
		pushSoundPref.setEnabled(pushEnabled);

		for (String currKey : soundPreferenceKeys) {
			RingtonePreference preference = (RingtonePreference) findPreference(currKey);
			preference.setEnabled(pushEnabled);
		}
	}

    @Override
    public void onReportClick() {
        // Builds a plain-text send intent with the log file attached through the FileProvider
        // authority "<package>.fileprovider". The file is served from the app's private files
        // directory.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {"mobile@vendor.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Logs report");
        email.putExtra(Intent.EXTRA_TEXT, "");
        email.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context,
                        String.format("%s.fileprovider", "com.PelvaVel.MobileAssistant"),
                        new File(context.getFilesDir(), "com.PelvaVel.MobileAssistant.Logs.html")));

        // Request code 1: offer to delete the log file once the mail app returns
        startActivityForResult(email, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from onReportClick. The result code is ignored, so the delete
        // prompt appears whether or not the mail was sent.
        if (requestCode == 1) {
            confirmDeleteLogs();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void confirmDeleteLogs() {
        // "Yes" clears the logs through the log switcher preference; "No" and cancel only close
        // the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_delete_log_file)
                .setMessage(R.string.msg_log_delete_dialog)
                .setPositiveButton(R.string.str_yes, (dialog, which) -> {
                    logSwitcherPreference.clearLogs();
                })
                .setNegativeButton(R.string.str_no, (dialog, which) -> {
                        dialog.dismiss();
                })
                .setOnCancelListener(DialogInterface::cancel)
                .create()
                .show();
    }
}
