package com.tordabex.connection;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.tordabex.preferences.AppSettings;

/**
 * Push sound settings below Android O, where there are no notification channels: the app
 * settings with the push switches and sounds. On leaving it answers RESULT_OK with
 * "enable_push", the push switch as left.
 */
public class PushSoundSettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AppSettings())
                    .commit();
        }
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        result.putExtra("enable_push", PreferenceManager.getDefaultSharedPreferences(this).getBoolean("push_enable", true));
        setResult(RESULT_OK, result);
        super.finish();
    }
}
