/*
 * Runs the sign-in screen as the passive side of SignInPresenter: onCreate builds the presenter,
 * onCreateView binds the widgets, and onViewCreated wires each button to a presenter call. The
 * presenter answers through the SignInView methods here, which switch button labels, enable or
 * disable controls, report errors as toasts, show the connection sync dialog or open the main
 * screen. Results of the Google and Facebook sign-in activities come back through onActivityResult
 * and are routed to the presenter or to the shared Facebook CallbackManager. The widget fields are
 * null until onCreateView has run, so the view methods expect the view to exist.
 */
package com.tordabex.authorization.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainActivity;
import com.tordabex.MainApp;
import com.tordabex.authorization.signin.dialog.SyncDialogFragment;
import com.tordabex.connection.Connection;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.List;

/**
 * The sign-in screen: email and password, Google, Facebook, or going on without an account. All
 * decisions are made in SignInPresenter; this class reads and writes the widgets.
 */
public class SignInFragment extends Fragment implements SignInView, SyncDialogFragment.Listener {

    private EditText emailField;
    private EditText passwordField;
    private Button emailButton;
    private Button googleButton;
    private Button facebookButton;
    private Button anonymousButton;
    private Button resendVerificationButton;

    /**
     * Created in onCreate, which runs before onCreateView and onViewCreated, so the click
     * listeners set later always find a presenter.
     */
    private SignInPresenter presenter;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter holds this fragment as its view and calls back into the methods below.
        presenter = new SignInPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        emailField = rootView.findViewById(R.id.emailEditText);
        passwordField = rootView.findViewById(R.id.passwordEditText);
        emailButton = rootView.findViewById(R.id.signInButton);
        googleButton = rootView.findViewById(R.id.googleButton);
        facebookButton = rootView.findViewById(R.id.facebookButton);
        anonymousButton = rootView.findViewById(R.id.anonymousButton);
        resendVerificationButton = rootView.findViewById(R.id.resendVerificationButton);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clicks only forward to the presenter; labels and enabled state change only when the
        // presenter calls the setters below.
        emailButton.setOnClickListener(v -> presenter.signInWithEmail());
        googleButton.setOnClickListener(v -> presenter.signInWithGoogle());
        facebookButton.setOnClickListener(v -> presenter.signInWithFacebook());
        anonymousButton.setOnClickListener(v -> presenter.signInAnonymously());
        resendVerificationButton.setOnClickListener(v -> presenter.checkCurrentUser());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the code signInWithGoogle starts the Google account picker with; other results
        // belong to the Facebook login.
        if (requestCode == 1000) {
            // The Google API turns the result intent into a Task, and the presenter handles both
            // its success and its failure.
            presenter.handleGoogleSignIn(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else {
            // If the app services hold no CallbackManager, a result that is not Google's is
            // dropped.
            CallbackManager callbackManager = MainApp.getInstance().getAppServices().getCallbackManager();
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Null, with the field's error shown, when the address is empty.
     */
    @Override
    public String getEmail() {
        String email = emailField.getText().toString().trim();
        if (email.isEmpty()) {
            emailField.setError(getString(R.string.email_is_empty));
            return null;
        }
        return email;
    }

    @Override
    public String getPassword() {
        // Not trimmed, so a password of only spaces is passed on as given.
        String password = passwordField.getText().toString();
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.password_is_empty));
            return null;
        }
        return password;
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void openMainScreen() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the main screen cannot
        // return to sign-in; the host activity is finished as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The user is still signed in; the button sends the confirmation mail again and signs out.
     */
    @Override
    public void onEmailNotVerified() {
        resendVerificationButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVerificationEmailSent() {
        resendVerificationButton.setVisibility(View.GONE);
        showError(getString(R.string.verification_email_sent));
    }

    @Override
    public void showSyncDialog(int mode, List<Connection> connections) {
        // Mode, connections and listener are set before show, so the dialog has them as soon as it
        // is created; the child manager ties it to this fragment.
        SyncDialogFragment dialog = new SyncDialogFragment();
        dialog.setMode(mode);
        dialog.setConnections(connections);
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), "sync_dialog");
    }

    /**
     * The connections were uploaded: the signed-in user goes on to the main screen.
     */
    @Override
    public void onDialogCancelRequested(DialogFragment dialogView) {
        // Dismissed before leaving, so the dialog does not stay attached while the activity
        // finishes.
        dialogView.dismiss();
        openMainScreen();
    }

    /**
     * Declining the upload signs the user out, so the screen is ready for another sign-in.
     */
    @Override
    public void onDialogDismissed() {
        // Puts every label and control back to its idle state; the null button enables all five
        // buttons, including the resend button even while it is hidden.
        setEmailLoading(false);
        setGoogleLoading(false);
        setFacebookLoading(false);
        setControlsEnabled(true);
        setButtonEnabled(null, true);
    }

    @Override
    public void startForResult(Intent signInIntent, int code) {
        // Started from the fragment so that the result comes back to this fragment's
        // onActivityResult rather than only to the activity.
        startActivityForResult(signInIntent, code);
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
    }

    /**
     * Null stands for every button of the screen.
     */
    @Override
    public void setButtonEnabled(View button, boolean enabled) {
        // A given button is changed alone; the others keep their state.
        if (button != null) {
            button.setEnabled(enabled);
            return;
        }
        emailButton.setEnabled(enabled);
        googleButton.setEnabled(enabled);
        facebookButton.setEnabled(enabled);
        anonymousButton.setEnabled(enabled);
        resendVerificationButton.setEnabled(enabled);
    }

    @Override
    public void setEmailLoading(boolean loading) {
        // Only the label changes; enabling and disabling are done separately through
        // setButtonEnabled.
        emailButton.setText(loading ? R.string.signing_in_with_ellipsis : R.string.sign_in);
    }

    @Override
    public void setGoogleLoading(boolean loading) {
        googleButton.setText(loading ? R.string.signing_in_with_ellipsis : R.string.sign_in_with_google);
    }

    @Override
    public void setFacebookLoading(boolean loading) {
        facebookButton.setText(loading ? R.string.signing_in_with_ellipsis : R.string.sign_in_with_facebook);
    }

    /**
     * Exposes the button so a caller can pass it back to setButtonEnabled to change it alone.
     */
    @Override
    public Button getEmailButton() {
        return emailButton;
    }

    @Override
    public Button getGoogleButton() {
        return googleButton;
    }

    @Override
    public Button getFacebookButton() {
        return facebookButton;
    }

    @Override
    public Button getAnonymousButton() {
        return anonymousButton;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
