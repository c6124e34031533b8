/*
 * Shows the app-lock PIN options and starts the matching PIN screen for each one. refreshOptions
 * builds one or two rows from LockManager's passcode state, and the row tap picks a flow from the
 * row position and that same state. Each flow starts CustomPinActivity with a "type" extra and its
 * own request code: enable uses type 0 and 1122, change uses type 2 and 2233, and remove uses type
 * 1 and 3344. onActivityResult acts only on RESULT_OK: it enables the lock, or disables it and
 * clears the passcode, then rebuilds the rows and confirms with a toast.
 */
package com.tordabex.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.utils.SettingsHelper;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class PinConfigActivity extends PinCompatActivity{

	/**
	 * Set in onCreate; the adapter constructor passes it to ArrayAdapter, so adapters can only be
	 * built after onCreate.
	 */
	Context context;
	ListView listView;
	/**
	 * Shared LockManager instance; its app lock holds the passcode state that decides the rows,
	 * the icons and the chosen flow.
	 */
	LockManager pinManager;

	public class PinOptionsAdapter extends ArrayAdapter<String> {

		int layoutId;
		List<String> items;

		public PinOptionsAdapter(int layoutId,
				List<String> items) {
			super(context, layoutId, items);
			this.layoutId = layoutId;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, so its icon must be set again on every call.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
                // Inflated with a null parent, so it does not attach to the list directly.
                v = vi.inflate(layoutId, null);
            }

			String model= items.get(position);
			if(model != null){
	            TextView title = (TextView) v.findViewById(R.id.title);
	            title.setText(model);

	            // The icon for row 0 follows isPasscodeSet(), the same value logged as
	            // isPasscodeSet in refreshOptions.
	            if(position == 0 && !pinManager.getAppLock().isPasscodeSet()){
					((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_lock_add);
				}else if(position == 0 && pinManager.getAppLock().isPasscodeSet()){
					((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_lock_edit);
				}else if(position == 1){
					((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_lock_cancel);
				}
			}
			return v;
		}

		@Override
		public String getItem(int position){
			// Reads the list held by this adapter, which is the same list given to the superclass.
			return items.get(position);
		}

	}

	/**
	 * Callers pass either the request code from onActivityResult or 0, and the parameter receives
	 * it.
	 */
	private void refreshOptions(int resultCode){
		List<String> options = new ArrayList<String>();
		Timber.i("isPasscodeSet: " + pinManager.getAppLock().isPasscodeSet());
		// Two rows (change, remove) are built when isPasscodeSet() is true, one row (enable) otherwise. After
		// a removal result (3344) the single enable row is built even if isPasscodeSet() still returns true.
		// Row positions must match the mapping in onItemClick.
		if(pinManager.getAppLock().isPasscodeSet() && resultCode != 3344){
			options.add(getResources().getString(R.string.change_pincode));
			options.add(getResources().getString(R.string.remove_pincode));
		}else{
			options.add(getResources().getString(R.string.enable_pincode));
		}

		PinOptionsAdapter adapter = new PinOptionsAdapter(R.layout.preference_item,
				options);

		// A new adapter replaces the old one, so the rows redraw with the new count and icons.
		listView.setAdapter(adapter);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		//Resolve custom PIN return result codes
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case 1122:
				// The lock is enabled only after the PIN screen reports success, and the rows then
				// switch to change and remove.
				pinManager.getAppLock().enable();
				refreshOptions(requestCode);
				showToast(R.string.pincode_enabled);
				break;

			case 3344:
				// The passcode is cleared as well as disabled; passing 3344 on to refreshOptions
				// forces the single enable row.
				pinManager.getAppLock().disable();
				pinManager.getAppLock().setPasscode(null);
				refreshOptions(requestCode);
				showToast(R.string.pincode_removed);
				break;

			// A changed PIN leaves the rows as they are, so they are not rebuilt.
			case 2233:
				showToast(R.string.pincode_changed);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// The language is applied before the title and layout strings are loaded below.
		SettingsHelper.getInstance().applyLanguage();
		try {
			MainApp.getInstance().getTracker().setScreenName("PinConfigActivity Screen");
			MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			Timber.e(e);
		}

		final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.lock_app_by_pin));
        }

		setContentView(R.layout.pref_pincode_config);
		pinManager = LockManager.getInstance();
		// Sets the logo used by the PIN screens this activity starts.
		pinManager.getAppLock().setLogoId(R.drawable.lock_icon);

		listView = (ListView) findViewById(android.R.id.list);
		// 0 matches no request code, so the initial rows depend on isPasscodeSet() alone.
		refreshOptions(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // Every row starts the same activity; only the "type" extra and the request code
		        // differ.
		        Intent withAlarmIntent = new Intent(context, CustomPinActivity.class);

		        // setShouldShowForgot(...) is given false only for the enable flow; change and remove
		        // pass true.
		        if(position == 0 && !pinManager.getAppLock().isPasscodeSet()){
		        	pinManager.getAppLock().setShouldShowForgot(false);
		        	withAlarmIntent.putExtra("type", 0);
		        	startActivityForResult(withAlarmIntent, 1122);
		        }else if(position == 0 && pinManager.getAppLock().isPasscodeSet()){
		        	pinManager.getAppLock().setShouldShowForgot(true);
		        	withAlarmIntent.putExtra("type", 2);
		        	startActivityForResult(withAlarmIntent, 2233);
		        }else if(position == 1){
		        	pinManager.getAppLock().setShouldShowForgot(true);
		        	withAlarmIntent.putExtra("type", 1);
		        	startActivityForResult(withAlarmIntent, 3344);
		        }
		      }
		    });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes this activity and returns to the previous screen.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onResume() {
		super.onResume();
	}

	public void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}
}
