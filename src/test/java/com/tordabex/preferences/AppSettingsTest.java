/*
 * Drives the settings activity in Robolectric, opening it straight on the app-settings fragment
 * through the show-fragment extra. It then checks two things: that a click on the log row stores
 * the record switch as true in the default shared preferences, and that the send row starts an
 * activity whose stream extra is a file-provider URI.
 */
package com.tordabex.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import timber.log.Timber;

/** The settings open on the app settings, where a tap on the log row turns recording on and the log is sent as a file. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void aTapOnTheLogRowTurnsRecordingOnAndTheLogIsSent() {
        // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open the named fragment instead of its
        // header list, which is why the title check below can expect the app-settings string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AppSettings.class.getName());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // Runs the tasks that setup posted to the main looper, so the fragment is shown before the
        // action bar title is read.
        ShadowLooper.shadowMainLooper().idle();
        assertEquals(settings.getString(R.string.pref_app_settings), settings.getSupportActionBar().getTitle());

        settings.findViewById(R.id.logRecordPreferenceItem).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("switch_log_record", false));
        assertEquals(settings.getString(R.string.enable_log),
                ((TextView) settings.findViewById(R.id.switchLogText)).getText().toString());

        // Writes a warning before sending, so the exported log has at least one line in it.
        Timber.w("a line for the log");
        settings.findViewById(R.id.sendLogReport).performClick();
        // Robolectric records the started activity rather than launching it, so the shared file
        // URI is read from that intent's EXTRA_STREAM.
        Uri log = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.PelvaVel.MobileAssistant.fileprovider", log.getAuthority());
        assertEquals("com.PelvaVel.MobileAssistant.Logs.html", log.getLastPathSegment());
    }
}
