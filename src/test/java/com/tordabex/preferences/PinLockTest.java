/*
 * Exercises the PIN lock end to end. enablePin turns the lock on through PinConfigActivity and
 * CustomPinActivity. lockScreenAfterTimeout sends an activity to the background past the lock
 * timeout and returns the lock screen intent it starts, and press types digits on the keypad. The
 * first test checks that a wrong PIN keeps the lock screen open and that the right one finishes it
 * with RESULT_OK. The second stores a connection, takes the forgot path and expects the passcode
 * to be unset and the connection list to be empty.
 */
package com.tordabex.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.PelvaVel.MobileAssistant.R;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.connection.Connection;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.utils.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The PIN lock as set in the settings: it locks after the timeout, unlocks with the PIN, and "forgot" drops it. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    /** The app's database helper is a singleton: it is made again for this test's application. */
    @Before
    public void freshDatabaseHelper() throws Exception {
        // Passing null as the target object is valid only because the field is static.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Types each character of keys by clicking every TextView child of the keypad whose text
     * equals that character. A character with no matching key is skipped without error, and only
     * direct children of the keypad are searched.
     */
    private static void press(Activity pinScreen, String keys) {
        ViewGroup keypad = pinScreen.findViewById(R.id.pin_code_keypad);
        for (char key : keys.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                if (keypad.getChildAt(i) instanceof TextView
                        && ((TextView) keypad.getChildAt(i)).getText().toString().equals(String.valueOf(key))) {
                    keypad.getChildAt(i).performClick();
                }
            }
        }
    }

    /** Turns the PIN on from the settings' PIN screen, as its first row does. */
    private static PinConfigActivity enablePin(String pin) {
        PinConfigActivity config = Robolectric.buildActivity(PinConfigActivity.class).setup().get();
        // Clicking row 0 makes the config screen start the PIN screen. Robolectric captures that
        // intent instead of launching it, so the test builds the activity from it.
        shadowOf(config.listView).performItemClick(0);
        Intent asked = shadowOf(config).getNextStartedActivity();
        CustomPinActivity pinScreen = Robolectric.buildActivity(CustomPinActivity.class, asked).setup().get();
        // Types the PIN twice, once to choose it and once to confirm it. The screen finishing
        // afterwards shows that both entries matched.
        press(pinScreen, pin + pin);
        assertTrue(pinScreen.isFinishing());
        // Delivers the PIN screen's result code back to the config screen by hand, because the two
        // activities were built separately.
        shadowOf(config).receiveResult(asked, shadowOf(pinScreen).getResultCode(), null);
        return config;
    }

    /**
     * Pauses and stops the activity, sleeps 700 ms so that more time passes than the lock timeout
     * the tests rely on, then restarts it. It returns the next activity the resumed one started,
     * or null if none was started.
     */
    private static Intent lockScreenAfterTimeout(ActivityController<? extends Activity> controller) throws InterruptedException {
        controller.pause().stop();
        Thread.sleep(700);
        controller.restart().resume();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void theAppLocksAfterTheTimeoutAndUnlocksWithThePin() throws Exception {
        enablePin("1234");
        assertTrue(LockManager.getInstance().getAppLock().isPasscodeSet());

        ActivityController<OnePaneActivity> main = Robolectric.buildActivity(OnePaneActivity.class).setup();
        Intent lock = lockScreenAfterTimeout(main);
        assertEquals(CustomPinActivity.class.getName(), lock.getComponent().getClassName());

        CustomPinActivity pinScreen = Robolectric.buildActivity(CustomPinActivity.class, lock).setup().get();
        // A wrong PIN of the same length must leave the lock screen open.
        press(pinScreen, "9999");
        assertFalse(pinScreen.isFinishing());
        press(pinScreen, "1234");
        assertTrue(pinScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pinScreen).getResultCode());
    }

    @Test
    public void aForgottenPinDropsTheLockAndTheConnections() throws Exception {
        Connection connection = new Connection();
        connection.title = "Green Leaf";
        connection.storeUrl = "127.0.0.1:1";
        connection.protocol = "no SSL";
        // addConnection returns the new row id, which is stored on the object before it becomes
        // the current connection.
        connection.id = new ConnectionRepository(RuntimeEnvironment.getApplication()).addConnection(connection);
        MainApp.getInstance().setCurrentConnection(connection);
        ActivityController<OnePaneActivity> main = Robolectric.buildActivity(OnePaneActivity.class).setup();
        enablePin("1234");
        // Change and remove show "forgot" again; the unlock screen follows that setting.
        LockManager.getInstance().getAppLock().setShouldShowForgot(true);

        CustomPinActivity pinScreen = Robolectric.buildActivity(CustomPinActivity.class, lockScreenAfterTimeout(main)).setup().get();
        // Tapping forgot raises a confirmation dialog. Its positive button confirms, and idling
        // the looper lets any work posted by that confirmation run before the checks.
        pinScreen.findViewById(R.id.pin_code_forgot).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.shadowMainLooper().idle();

        assertTrue(pinScreen.isFinishing());
        assertFalse(LockManager.getInstance().getAppLock().isPasscodeSet());
        // A new repository reads the database again, so an empty list means the connection added
        // at the start was deleted.
        assertTrue(new ConnectionRepository(RuntimeEnvironment.getApplication()).getConnections().isEmpty());
    }
}
