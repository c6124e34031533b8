/*
 * Shows a non-cancellable dialog that asks the signed-in user to prove their identity again, using
 * email and password, Google or Facebook. The fragment holds the views and forwards clicks to a
 * ReauthPresenter, which calls back through the ReauthView methods to validate input, switch
 * button text, enable or disable widgets and recolour buttons. On success the stored request code
 * goes to a ReauthListener through onResult, while the forgot-password link calls onCancelled
 * instead. Error messages and the request code are saved with the instance state and restored in
 * onViewCreated, and Google and Facebook sign-in results come back through onActivityResult.
 */
package com.tordabex.profile.reauthorisation;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.util.Patterns;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.error.ThemeColors;
import com.tordabex.error.ViewUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class ReauthDialogFragment extends DialogFragment implements ReauthView {

    /**
     * Last email error shown, or null when the field passed validation; kept so it can be saved
     * and shown again after the fragment is recreated.
     */
    private String emailErrorMessage;

    /**
     * Same role as emailErrorMessage, for the password field.
     */
    private String passwordErrorMessage;

    private EditText emailField;

    private TextView emailErrorView;

    private EditText passwordField;

    private TextView passwordErrorView;

    private ImageView passwordToggleView;

    private TextView forgotPasswordView;

    private Button signInButton;

    private Button facebookSignInButton;

    private Button googleSignInButton;

    /**
     * Created in onCreate with this fragment as its view; every button click is handed to it.
     */
    private ReauthPresenter presenter;

    /**
     * Receives the outcome; set through setListener, or taken from the parent fragment in onCreate
     * when that fragment implements ReauthListener.
     */
    private ReauthListener listener;

    /**
     * Root of the inflated layout, built in onCreateView and used as the AlertDialog content.
     */
    private View dialogView;

    /**
     * Code handed back in onResult; stays -1 unless setRequestCode is called or a saved value is
     * restored.
     */
    private int requestCode = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ReauthPresenter(this);
        // Back presses and touches outside cannot close the dialog, so it ends only through a
        // successful sign-in or the forgot-password link.
        setCancelable(false);
        // A dialog recreated after rotation reports to the screen that holds it.
        if (listener == null && getParentFragment() instanceof ReauthListener) {
            listener = (ReauthListener) getParentFragment();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
        // Builds an AlertDialog around dialogView, also marked non-cancellable.
        return new AlertDialog
                .Builder(getContext())
                .setView(dialogView)
                .setCancelable(false)
                .show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Views are looked up once here, and every ReauthView method reads these fields, so the
        // presenter may only call those methods after this has run.
        dialogView = inflater.inflate(
                R.layout.dialog_reauthorisation, container, false);

        emailField = dialogView.findViewById(R.id.emailEditText);
        emailErrorView = dialogView.findViewById(R.id.emailErrorTextView);

        passwordField = dialogView.findViewById(R.id.passwordEditText);
        passwordErrorView = dialogView.findViewById(R.id.passwordErrorTextView);

        passwordToggleView = dialogView.findViewById(R.id.togglePasswordVisibilityImageView);
        forgotPasswordView = dialogView.findViewById(R.id.forgotPasswordTextView);

        signInButton = dialogView.findViewById(R.id.signInButton);
        facebookSignInButton = dialogView.findViewById(R.id.facebookButton);
        googleSignInButton = dialogView.findViewById(R.id.googleButton);

        return dialogView;
    }

    /**
     * Turns every interactive widget on or off together; the presenter disables them while an
     * attempt runs, so a second attempt cannot start, and enables them again when it fails.
     */
    @Override
    public void setInputsEnabled(boolean enabled) {
        emailField.setEnabled(enabled);
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);

        passwordToggleView.setEnabled(enabled);

        forgotPasswordView.setEnabled(enabled);

        signInButton.setEnabled(enabled);
        facebookSignInButton.setEnabled(enabled);
        googleSignInButton.setEnabled(enabled);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onViewCreated.
        outState.putString("email_error", emailErrorMessage);
        outState.putString("password_error", passwordErrorMessage);
        outState.putInt("request_code", requestCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passwordToggleView.setOnClickListener(v -> togglePasswordVisibility());
        signInButton.setOnClickListener(v -> presenter.onEmailSignInClicked());
        facebookSignInButton.setOnClickListener(v -> presenter.onFacebookSignInClicked());
        googleSignInButton.setOnClickListener(v -> presenter.onGoogleSignInClicked());
        // The forgot-password link cancels: the listener gets onCancelled and the dialog closes.
        forgotPasswordView.setOnClickListener(v -> cancelReauthorisation());

        // Let the dialog take focus so the soft keyboard can be shown.
        getDialog().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Restoring here, after the views exist, lets saved errors be shown at once; a null
        // message means the field had no error, so nothing is shown for it.
        if (savedInstanceState != null) {
            // -1 is the same default the field starts with.
            requestCode = savedInstanceState.getInt("request_code", -1);
            emailErrorMessage = savedInstanceState.getString("email_error");
            if (emailErrorMessage != null) {
                ViewUtils.showError(emailErrorMessage, emailErrorView);
            }
            passwordErrorMessage = savedInstanceState.getString("password_error");
            if (passwordErrorMessage != null) {
                ViewUtils.showError(passwordErrorMessage, passwordErrorView);
            }
        }
    }

    /**
     * Recolours both text fields and every sign-in button except activeButton, which keeps its
     * current colours. The flag goes straight to ThemeColors; the presenter passes false when an
     * attempt starts and true when it ends. For example, a failed Google attempt recolours the
     * email and Facebook buttons with true and leaves the Google button untouched.
     */
    @Override
    public void applyTheme(View activeButton, boolean darkMode) {
        emailField.setTextColor(ThemeColors
                .INSTANCE.blackOrGrayColor(emailField.getContext(), darkMode));
        passwordField.setTextColor(ThemeColors
                .INSTANCE.blackOrGrayColor(passwordField.getContext(), darkMode));

        if (activeButton != signInButton) {
            signInButton.getBackground().setColorFilter(ThemeColors.INSTANCE
                    .whiteOrTransparentColor(signInButton.getContext(), darkMode), PorterDuff.Mode.SRC);
            signInButton.setTextColor(ThemeColors
                    .INSTANCE.blackOrGrayColor(signInButton.getContext(), darkMode));
        }
        if (activeButton != facebookSignInButton) {
            facebookSignInButton.getBackground().setColorFilter(ThemeColors.INSTANCE
                    .facebookColor(facebookSignInButton.getContext(), darkMode), PorterDuff.Mode.SRC);
            facebookSignInButton.setTextColor(ThemeColors
                    .INSTANCE.whiteOrLightGrayColor(facebookSignInButton.getContext(), darkMode));
        }
        if (activeButton != googleSignInButton) {
            googleSignInButton.getBackground().setColorFilter(ThemeColors
                    .INSTANCE.redColor(googleSignInButton.getContext(), darkMode), PorterDuff.Mode.SRC);
            googleSignInButton.setTextColor(ThemeColors
                    .INSTANCE.whiteOrLightGrayColor(googleSignInButton.getContext(), darkMode));
        }
    }

    /**
     * Set by the caller before the dialog runs; the value is handed back unchanged in onResult.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Needs a listener, set through setListener or found in onCreate.
     */
    private void cancelReauthorisation() {
        listener.onCancelled();
        dismiss();
    }

    private void togglePasswordVisibility() {
        ViewUtils.togglePasswordVisibility(passwordField, passwordToggleView);
    }

    /**
     * Called by the presenter after a successful reauthentication, just before it dismisses the
     * dialog.
     */
    @Override
    public void notifyRequestCode() {
        listener.onResult(requestCode);
    }

    @Override
    public void setSignInInProgress(boolean inProgress) {
        // Only the label changes here; enabling and disabling is left to setInputsEnabled.
        signInButton.setText(inProgress ? R.string.signing_in_with_ellipsis : R.string.sign_in);
    }

    @Override
    public void setGoogleSignInInProgress(boolean inProgress) {
        googleSignInButton.setText(
                inProgress ? R.string.signing_in_with_ellipsis : R.string.sign_in_with_google);
    }

    @Override
    public void setFacebookInProgress(boolean inProgress) {
        facebookSignInButton.setText(
                inProgress ? R.string.signing_in_with_ellipsis : R.string.sign_in_with_facebook);
    }

    @Override
    public void startIntentForResult(Intent intent, int requestCode) {
        // Starting the intent from the fragment routes its result to this fragment's
        // onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Lets the presenter hand this fragment to the Facebook LoginManager, so that login result
     * also returns through onActivityResult.
     */
    @Override
    public Fragment asFragment() {
        return this;
    }

    @Override
    public Button getSignInButton() {
        return signInButton;
    }

    @Override
    public Button getFacebookSignInButton() {
        return facebookSignInButton;
    }

    @Override
    public Button getGoogleSignInButton() {
        return googleSignInButton;
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the password when it has at least six characters; otherwise it shows an error,
     * records it in passwordErrorMessage and returns null. For example, "abc" has length 3, fails
     * the length check and yields null, and an empty field gets its own message.
     */
    @Override
    public String validatePassword() {
        String password = passwordField.getText().toString();

        if (password.isEmpty()) {
            passwordErrorMessage = getString(R.string.password_is_empty);
            ViewUtils.showError(passwordErrorMessage, passwordErrorView);
        } else if (password.length() < 6) {
            passwordErrorMessage = getString(R.string.password_cant_be_than_6_items);
            ViewUtils.showError(passwordErrorMessage, passwordErrorView);
        } else {
            passwordErrorMessage = null;
            ViewUtils.showError(null, passwordErrorView);
            return password;
        }
        return null;
    }

    /**
     * Returns the email when it is non-empty and matches Patterns.EMAIL_ADDRESS; otherwise it
     * shows an error, records it in emailErrorMessage for state saving and returns null.
     */
    @Override
    public String validateEmail() {
        String email = emailField.getText().toString();

        if (email.isEmpty()) {
            emailErrorMessage = getString(R.string.email_is_empty);
            ViewUtils.showError(emailErrorMessage, emailErrorView);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailErrorMessage = getString(R.string.error_invalid_email_format);
            ViewUtils.showError(emailErrorMessage, emailErrorView);
        } else {
            emailErrorMessage = null;
            ViewUtils.showError(null, emailErrorView);
            return email;
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RC_SIGN_IN marks the Google intent the presenter started; any other code goes to the
        // shared callback manager, which the presenter registers with the Facebook LoginManager.
        if (requestCode == ReauthPresenter.RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            presenter.handleGoogleSignInResult(task);
        } else {
            MainApp.getInstance().getAppServices().getCallbackManager()
                    .onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Must be called before any outcome is reported; after recreation, only a parent fragment that
     * implements ReauthListener is picked up again.
     */
    public void setListener(ReauthListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the outcome of the reauthorisation dialog.
     */
    public interface ReauthListener {
        /**
         * Receives the code given to setRequestCode, or -1 if none was set.
         */
        void onResult(int requestCode);

        /**
         * Called when the forgot-password link is tapped, just before the dialog is dismissed.
         */
        void onCancelled();
    }
}
