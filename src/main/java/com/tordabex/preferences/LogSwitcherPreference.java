/*
 * Provides a custom preference row that turns file logging on and off, clears the log and offers
 * to send it. The on/off state is stored under "switch_log_record" in the preference's
 * SharedPreferences. onBindView looks up the views and the editor, so it must run before any
 * toggle or clear. Enabling plants a FileLoggingTree, while disabling or clearing uproots every
 * such tree; clearing also deletes the log file and disables the send button. The send button only
 * forwards to the listener set by setOnSendLogListener.
 */
package com.tordabex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.FileLoggingTree;
import com.tordabex.MainApp;

import timber.log.Timber;

import java.io.File;

public class LogSwitcherPreference extends Preference implements View.OnClickListener{

	private Switch logSwitch;
	private TextView logText;
	private Button sendLogButton;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private SendLogListener sendLogListener;
	
	public LogSwitcherPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * commit() writes synchronously, so the stored flag matches the switch before the method
	 * returns.
	 */
	private void setLogRecording(boolean enable){
		prefsEditor.putBoolean("switch_log_record", enable);
		prefsEditor.commit();
	}

	private void updateViews() {
		// Shows the stored flag rather than the switch's own state, with false when the key is
		// missing.
		if(prefs.getBoolean("switch_log_record", false))
		{
			logSwitch.setChecked(true);
			logText.setText(getContext().getString(R.string.enable_log));
		}
		else
		{
			logSwitch.setChecked(false);
			logText.setText(getContext().getString(R.string.disable_log));
		}
	}
	
	/**
	 * Only FileLoggingTree entries are passed to Timber.uproot; other trees stay.
	 */
	private void removeFileLogger(){
		for(Timber.Tree tree : Timber.forest()){
			if(tree instanceof FileLoggingTree){
				Timber.uproot(tree);
			}
		}
	}
	
	private boolean hasLogFile() {
		// The log file lives in the app's private files directory; only its existence is checked.
		File logFile = new File(getContext().getFilesDir(), "com.PelvaVel.MobileAssistant.Logs.html");
		return logFile.exists();
	}

	private void disableLog() {
		logText.setText(getContext().getString(R.string.disable_log));
		logSwitch.setChecked(false);
		setLogRecording(false);
		removeFileLogger();
	}
	
	private void enableLog(){
		// A new tree is planted on each enable, and the earlier trees are removed only by disable
		// or clear.
		Timber.plant(new FileLoggingTree(getContext(), 4));
		setLogRecording(true);
		logSwitch.setChecked(true);
		logText.setText(getContext().getString(R.string.enable_log));
	}
	
	/**
	 * After the file is deleted there is nothing to send, so the send button is disabled as well.
	 */
	public void clearLogs(){
		logSwitch.setChecked(false);
		logText.setText(getContext().getString(R.string.disable_log));
		setLogRecording(false);
		if (hasLogFile()) {
			File logFile = new File(getContext().getFilesDir(), "com.PelvaVel.MobileAssistant.Logs.html");
			logFile.delete();
		}
		sendLogButton.setEnabled(false);
		removeFileLogger();
	}

	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		View preferenceView = view.findViewById(R.id.logRecordPreferenceItem);

		sendLogButton = (Button) preferenceView.findViewById(R.id.sendLogReport);
		logSwitch = (Switch) preferenceView.findViewById(R.id.switchLogRecord);
		logText = (TextView) preferenceView.findViewById(R.id.switchLogText);
		// The divider is shown only in two-pane mode.
		if(!MainApp.getInstance().isTwoPane()) preferenceView.findViewById(R.id.divider).setVisibility(View.GONE);
		
		// prefs and prefsEditor are set only here, so they stay null until the first bind.
		prefs = getSharedPreferences();
		
		prefsEditor = prefs.edit();
		prefsEditor.apply();

		sendLogButton.setOnClickListener(this);
		preferenceView.setOnClickListener(this);

		updateViews();

		// Sending is possible only while a log file exists on disk.
		sendLogButton.setEnabled(hasLogFile());
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.logRecordPreferenceItem:
			// A tap on the row toggles according to the switch as last drawn.
			if (logSwitch.isChecked()) {
				disableLog();
			} else {
				enableLog();
			}
			break;

		case R.id.sendLogReport:
			// Sending is delegated to the registered listener.
			sendLogListener.onReportClick();
			break;
		}
	}

	void setOnSendLogListener(SendLogListener listener) {
		sendLogListener = listener;
	}

	public interface SendLogListener {
		void onReportClick();
	}

}
