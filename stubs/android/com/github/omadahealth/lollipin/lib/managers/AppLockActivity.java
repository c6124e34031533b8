// Stand-in for Lollipin's AppLockActivity (com.github.omadahealth.lollipin, served by no registry
// here): the PIN screen (layout activity_pin_code) with a keypad. The "type" extra picks the job:
// ENABLE_PINLOCK asks for a new PIN twice and stores it, DISABLE_PINLOCK checks the PIN and removes
// it, CHANGE_PIN checks the old PIN then takes a new one twice, CONFIRM_PIN and UNLOCK_PIN check the
// PIN (Back cannot skip the unlock). A done job ends with RESULT_OK.
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;

public abstract class AppLockActivity extends PinCompatActivity {

    private AppLock appLock;
    private int type;
    private String pin = "";
    private String firstEntry;
    private boolean oldPinChecked;
    private int attempts = 1;
    private TextView stepView;
    private TextView dotsView;

    public abstract void showForgotDialog();

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);

    public int getPinLength() {
        return 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Lollipin, whose PIN screen can also offer fingerprint unlock on devices that
        // support it, this stub's screen takes the PIN only from its keypad.
        setContentView(R.layout.activity_pin_code);
        appLock = LockManager.getInstance().getAppLock();
        type = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        stepView = (TextView) findViewById(R.id.pin_code_step);
        dotsView = (TextView) findViewById(R.id.pin_code_dots);
        ViewGroup keypad = (ViewGroup) findViewById(R.id.pin_code_keypad);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            keypad.getChildAt(i).setOnClickListener(this::onKey);
        }
        View forgot = findViewById(R.id.pin_code_forgot);
        forgot.setVisibility(appLock.shouldShowForgot() && type != AppLock.ENABLE_PINLOCK ? View.VISIBLE : View.GONE);
        forgot.setOnClickListener(v -> showForgotDialog());
        if (appLock.getLogoId() != 0) {
            ((ImageView) findViewById(R.id.pin_code_logo)).setImageResource(appLock.getLogoId());
        }
        showStep(0);
    }

    private void onKey(View key) {
        if (key.getId() == R.id.pin_code_delete) {
            pin = pin.isEmpty() ? pin : pin.substring(0, pin.length() - 1);
        } else if (pin.length() < getPinLength()) {
            pin += ((TextView) key).getText();
        }
        showDots();
        if (pin.length() == getPinLength()) {
            String entered = pin;
            pin = "";
            onPinEntered(entered);
        }
    }

    private void onPinEntered(String entered) {
        boolean choosing = type == AppLock.ENABLE_PINLOCK || (type == AppLock.CHANGE_PIN && oldPinChecked);
        if (choosing && firstEntry == null) {
            firstEntry = entered;
            showStep(0);
        } else if (choosing && firstEntry.equals(entered)) {
            appLock.setPasscode(entered);
            succeed();
        } else if (choosing) {
            firstEntry = null;
            fail(R.string.pin_code_mismatch);
        } else if (!appLock.checkPasscode(entered)) {
            fail(R.string.pin_code_wrong);
        } else if (type == AppLock.CHANGE_PIN) {
            oldPinChecked = true;
            showStep(0);
        } else {
            if (type == AppLock.DISABLE_PINLOCK) {
                appLock.disableAndRemoveConfiguration();
            }
            succeed();
        }
    }

    private void succeed() {
        onPinSuccess(attempts);
        appLock.setLastActiveMillis();
        setResult(RESULT_OK);
        finish();
    }

    private void fail(int messageId) {
        onPinFailure(attempts++);
        showStep(messageId);
    }

    private void showStep(int errorId) {
        int stepId;
        if (type == AppLock.ENABLE_PINLOCK || (type == AppLock.CHANGE_PIN && oldPinChecked)) {
            stepId = firstEntry == null ? R.string.pin_code_step_create : R.string.pin_code_step_confirm;
        } else {
            stepId = type == AppLock.CHANGE_PIN ? R.string.pin_code_step_current : R.string.pin_code_step_unlock;
        }
        stepView.setText(errorId == 0 ? getString(stepId) : getString(errorId) + "\n" + getString(stepId));
        showDots();
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < getPinLength(); i++) {
            dots.append(i < pin.length() ? '\u25CF' : '\u25CB');
        }
        dotsView.setText(dots);
    }

    @Override
    public void onBackPressed() {
        if (type == AppLock.UNLOCK_PIN) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
