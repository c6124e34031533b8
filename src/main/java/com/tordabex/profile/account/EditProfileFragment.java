/*
 * Implements the edit-profile screen as a passive view. It binds the layout's widgets, sends
 * clicks and the activity's save item to a ProfilePresenter created in onCreate, and offers the
 * setters, validators and change flags that the presenter calls back into. Two text watchers mark
 * the email or password as changed when the text changes, and the presenter reads those flags to
 * choose which update to run, then clears them. Field errors and change flags go into the
 * saved-state bundle and are shown again after recreation. The reauth and restore-password dialogs
 * run in the child fragment manager with this fragment as their listener.
 */
package com.tordabex.profile.account;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.util.Patterns;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.error.ThemeColors;
import com.tordabex.error.ViewUtils;
import com.tordabex.profile.ProfileActivity;
import com.tordabex.profile.reauthorisation.ReauthDialogFragment;
import com.tordabex.profile.reauthorisation.restore.RestorePasswordDialogFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Implements both dialog listener interfaces, so a reauth result or cancellation returns here and
 * is passed to the presenter or turned into the next dialog.
 */
public class EditProfileFragment extends Fragment implements ProfileView, ReauthDialogFragment.ReauthListener, RestorePasswordDialogFragment.RestorePasswordListener {

    /**
     * These stay null until onCreateView binds them, so each presenter call into the view depends
     * on the view having been created first.
     */
    private EditText emailEditText;
    private TextView emailErrorView;
    private EditText newPasswordEditText;
    private TextView newPasswordErrorView;
    private EditText confirmPasswordEditText;
    private TextView confirmPasswordErrorView;
    private TextView facebookNameView;
    private TextView connectFacebookView;
    private TextView googleNameView;
    private TextView connectGoogleView;
    private LinearLayout deleteAccountLayout;
    private ImageView toggleNewPasswordButton;
    private ImageView toggleConfirmPasswordButton;
    private ProgressBar progressBar;
    private TextView deleteAccountTextView;
    private ImageView deleteAccountImageView;

    /**
     * Created once per fragment instance in onCreate, so it outlives view recreation, while the
     * widget fields it reaches through this fragment are bound again in onCreateView.
     */
    private ProfilePresenter presenter;
    /**
     * Each flag is set by its text watcher on any change, read by the presenter through
     * hasEmailChanged or hasPasswordChanged, and reset by the matching clear method. Both are
     * saved across recreation.
     */
    private boolean emailChanged = false;
    private boolean passwordChanged = false;

    /**
     * Holds the last validation message per field, or null when the field passed.
     * onSaveInstanceState stores these and onViewCreated shows them again after recreation.
     */
    private String  emailError,
                    passwordError,
                    confirmPasswordError;

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    /**
     * Each toggle pairs one password field with its own icon, so the two fields switch visibility
     * independently.
     */
    private void toggleConfirmPasswordVisibility() {
        ViewUtils.togglePasswordVisibility(confirmPasswordEditText, toggleConfirmPasswordButton);
    }

    private void toggleNewPasswordVisibility() {
        ViewUtils.togglePasswordVisibility(newPasswordEditText, toggleNewPasswordButton);
    }

    @Override
    public void setGoogleSigningIn(boolean signingIn) {
        // Only the label changes here; the text colour stays as setGoogleConnected last set it.
        connectGoogleView.setText(signingIn ? R.string.signing_in_with_ellipsis : R.string.sign_in);
    }

    @Override
    public void setFacebookConnected(boolean connected) {
        // The label names the action a click will take, because presenter.connectFacebook unlinks
        // when a Facebook provider exists and starts sign-in otherwise.
        connectFacebookView.setText(connected ? R.string.disconnect : R.string.sign_in);
        connectFacebookView.setTextColor(ThemeColors.INSTANCE.redOrPrimaryColor(connectFacebookView.getContext(), connected));
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    /**
     * Reaches the save item through the host activity, so the fragment must be attached to a
     * ProfileActivity; otherwise the cast throws ClassCastException.
     */
    @Override
    public void setMenuEnabled(boolean enabled) {
        ((ProfileActivity)getActivity()).saveMenuItem.setEnabled(enabled);
    }

    @Override
    public void setFacebookDisconnecting(boolean disconnecting) {
        connectFacebookView.setText(disconnecting ? R.string.disconnect_ellipsis : R.string.disconnect);
    }

    @Override
    public void setGoogleDisconnecting(boolean disconnecting) {
        connectGoogleView.setText(disconnecting ? R.string.disconnect_ellipsis : R.string.disconnect);
    }

    @Override
    public void setFacebookSigningIn(boolean signingIn) {
        connectFacebookView.setText(signingIn ? R.string.signing_in_with_ellipsis : R.string.sign_in);
    }

    @Override
    public void setEmail(String email) {
        // Once the watchers are attached, this programmatic change fires EmailTextWatcher and sets
        // emailChanged, so callers that refresh providers clear the flag afterwards.
        emailEditText.setText(email);
    }

    @Override
    public boolean hasEmailChanged() {
        return emailChanged;
    }

    @Override
    public void resetState() {
        // A null view excludes no row, so every field including the delete row gets its enabled
        // colour back before all controls are re-enabled.
        updateFieldColors(null, true);
        setFormEnabled(true);
    }

    @Override
    public LinearLayout getDeleteAccountView() {
        return deleteAccountLayout;
    }

    @Override
    public void clearEmailChanged() {
        emailChanged = false;
    }

    @Override
    public String getValidNewPassword() {

        // Checks run in a fixed order and stop at the first failure, returning null so the
        // presenter drops the update. The confirm field is judged only once the new password
        // itself passes.
        String password = newPasswordEditText.getText().toString();

        String confirmPassword = confirmPasswordEditText.getText().toString();

        // With both fields empty, both errors appear in the same pass.
        if (password.isEmpty()) {
            passwordError = getString(R.string.password_is_empty);
            ViewUtils.showError(passwordError, newPasswordErrorView);
            if(confirmPassword.isEmpty()){
                confirmPasswordError = getString(R.string.confirm_password_is_empty);
                ViewUtils.showError(confirmPasswordError, confirmPasswordErrorView);
            }
            return null;
        } else if (password.length() < 6) {
            passwordError = getString(R.string.password_cant_be_than_6_items);
            ViewUtils.showError(passwordError, newPasswordErrorView);
            return null;
        } else {
            // Clearing the stored error keeps onSaveInstanceState from saving a stale message for
            // a field that now passes.
            passwordError = null;
            ViewUtils.showError(passwordError, newPasswordErrorView);

            if(confirmPassword.isEmpty()){
                confirmPasswordError = getString(R.string.confirm_password_is_empty);
                ViewUtils.showError(confirmPasswordError, confirmPasswordErrorView);
                return null;
            }
            // Example: "secret1" with confirmation "secret2" passes the length check but fails
            // here, so null is returned.
            if(!confirmPassword.equals(password)){
                confirmPasswordError = getString(R.string.not_same_with_password);
                ViewUtils.showError(confirmPasswordError, confirmPasswordErrorView);
                return null;
            }
            confirmPasswordError = null;
            ViewUtils.showError(confirmPasswordError, confirmPasswordErrorView);
            // Reached only when both fields are filled, the password is at least 6 characters and
            // the two match.
            return password;
        }
    }

    @Override
    public boolean hasPasswordChanged() {
        return passwordChanged;
    }

    @Override
    public void setGoogleName(String name) {
        // refreshProviders passes null when no Google provider is linked, and that shows the
        // not-specified text instead of a name.
        googleNameView.setText(name==null? getString(R.string.not_specified) : name);
    }

    /**
     * Returns the email only if it is non-empty and matches Patterns.EMAIL_ADDRESS; otherwise
     * it shows the error and returns null. The presenter treats null as a failed validation.
     */
    @Override
    public String getValidEmail() {

        String email = emailEditText.getText().toString();
        if (email.isEmpty()) {
            emailError = getString(R.string.email_is_empty);
            ViewUtils.showError(emailError, emailErrorView);
            return null;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailError = getString(R.string.error_invalid_email_format);
            ViewUtils.showError(emailError, emailErrorView);
            return null;
        } else {
            // Resetting the stored error means a later save stores no message, so no error is
            // shown again after recreation.
            emailError = null;
            ViewUtils.showError(emailError, emailErrorView);
            return email;
        }
    }

    @Override
    public void clearPasswordChanged() {
        passwordChanged = false;
    }

    @Override
    public void clearPasswordFields() {
        // Each setText on the new-password field fires PasswordTextWatcher, which sets
        // passwordChanged and enables the menu. The menu is switched off again here, and the
        // presenter must clear the flag only after this call.
        newPasswordEditText.setText("");
        confirmPasswordEditText.setText("");
        setMenuEnabled(false);
    }

    @Override
    public void setFacebookName(String name) {
        facebookNameView.setText(name==null? getString(R.string.not_specified) : name);
    }

    @Override
    public void showReauthDialog(int requestCode) {
        // The request code travels with the dialog. onResult dispatches on the three values the
        // presenter passes: 11111 for email, 12222 for password and 13333 for deletion.
        ReauthDialogFragment dialog = new ReauthDialogFragment();
        dialog.setListener(this);
        dialog.setRequestCode(requestCode);
        dialog.show(getChildFragmentManager(), "dialog_re_authorisation");
    }

    @Override
    public void onResult(int requestCode) {
        // Email and password codes both rerun submitChanges, so the retry keeps the same
        // email-then-password order. Code 13333 goes straight to deleteAccount and skips the
        // connection cleanup done in startAccountDeletion.
        if(requestCode == 11111 || requestCode == 12222) {
            presenter.submitChanges();
        } else if(requestCode == 13333) {
            presenter.deleteAccount();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the code signInWithGoogle passes to launchIntent. Every other result, including
        // Facebook's login, goes to the app's callback manager, where signInWithFacebook
        // registered its callback.
        if (requestCode == 1000) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            presenter.handleGoogleSignInResult(task);
        } else {
            MainApp.getInstance().getAppServices().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ProfilePresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        emailEditText = rootView.findViewById(R.id.emailEditText);
        emailErrorView = rootView.findViewById(R.id.emailErrorTextView);
        newPasswordEditText = rootView.findViewById(R.id.newPasswordEditText);
        newPasswordErrorView = rootView.findViewById(R.id.newPasswordErrorTextView);
        confirmPasswordEditText = rootView.findViewById(R.id.confirmNewPasswordEditText);
        confirmPasswordErrorView = rootView.findViewById(R.id.confirmNewPasswordErrorTextView);
        facebookNameView = rootView.findViewById(R.id.facebookNameTextView);
        connectFacebookView = rootView.findViewById(R.id.connectFacebookTextView);
        googleNameView = rootView.findViewById(R.id.googleNameTextView);
        connectGoogleView = rootView.findViewById(R.id.connectGoogleTextView);
        deleteAccountLayout = rootView.findViewById(R.id.deleteAccountView);
        toggleNewPasswordButton = rootView.findViewById(R.id.toggleNewPasswordVisibilityImageView);
        toggleConfirmPasswordButton = rootView.findViewById(R.id.toggleConfirmNewPasswordVisibilityImageView);
        progressBar = rootView.findViewById(R.id.progressBar);
        deleteAccountTextView = rootView.findViewById(R.id.deleteAccountTextView);
        deleteAccountImageView = rootView.findViewById(R.id.deleteAccountImageView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only errors and change flags are stored here; the EditText widgets keep their own text
        // in the view state.
        outState.putString("email_error", emailError);
        outState.putString("password_error", passwordError);
        outState.putString("confirm_password_error_message", confirmPasswordError);
        outState.putBoolean("email_changed", emailChanged);
        outState.putBoolean("password_changed", passwordChanged);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The watchers are attached after saved text is restored, so restoring is not an edit.
        emailEditText.addTextChangedListener(new EmailTextWatcher());
        newPasswordEditText.addTextChangedListener(new PasswordTextWatcher());
        // The flags read here overwrite the false values that onViewLoaded set during
        // onViewCreated, so unsaved edits keep the save item enabled after rotation.
        if (savedInstanceState != null) {
            emailChanged = savedInstanceState.getBoolean("email_changed");
            passwordChanged = savedInstanceState.getBoolean("password_changed");
            if (emailChanged || passwordChanged) setMenuEnabled(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clicks go straight to the presenter, which chooses between connect and disconnect by
        // looking up the current provider list.
        deleteAccountLayout.setOnClickListener(view1 -> presenter.startAccountDeletion());
        connectGoogleView.setOnClickListener(view1 -> presenter.connectGoogle());
        connectFacebookView.setOnClickListener(view12 -> presenter.connectFacebook());
        toggleNewPasswordButton.setOnClickListener(view13 -> toggleNewPasswordVisibility());
        toggleConfirmPasswordButton.setOnClickListener(view14 -> toggleConfirmPasswordVisibility());
        ((ProfileActivity) getActivity()).saveMenuItem.setOnMenuItemClickListener(menuItem -> {
            // Saving runs the same submitChanges that the reauth retry uses; returning true marks
            // the click as handled.
            presenter.submitChanges();
            return true;
        });
        // The watchers are attached in onViewStateRestored, after onViewLoaded runs.

        if(savedInstanceState!=null){

            // Only non-null errors are shown again, so fields that were valid before recreation
            // show no message.
            emailError = savedInstanceState.getString("email_error");
            if(emailError!=null)
                ViewUtils.showError(emailError, emailErrorView);

            passwordError = savedInstanceState.getString("password_error");
            if(passwordError!=null)
                ViewUtils.showError(passwordError, newPasswordErrorView);

            confirmPasswordError = savedInstanceState.getString("confirm_password_error_message");
            if(confirmPasswordError!=null)
                ViewUtils.showError(confirmPasswordError, confirmPasswordErrorView);

        }

        // This must run last: it fills the email field and then clears the change flags.
        presenter.onViewLoaded();
    }

    @Override
    public void onCancelled() {
        // Opens the restore-password dialog in the child fragment manager, under its own tag and
        // with this fragment as its listener.
        RestorePasswordDialogFragment dialog = new RestorePasswordDialogFragment();
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), "restore_password_dialog");
    }

    /**
     * Leaving the screen is handed to the activity's signOut; the presenter calls this after
     * signing out of Firebase.
     */
    @Override
    public void closeProfile() {
        ((ProfileActivity) getActivity()).signOut();
    }

    @Override
    public void setGoogleConnected(boolean connected) {
        connectGoogleView.setText(connected ? R.string.disconnect : R.string.sign_in);
        connectGoogleView.setTextColor(ThemeColors.INSTANCE.redOrPrimaryColor(connectFacebookView.getContext(), connected));
    }

    @Override
    public void setDeleteAccountInProgress(boolean inProgress) {
        // Only the label changes; colouring of the delete row is done through updateFieldColors
        // with the delete view.
        deleteAccountTextView.setText(inProgress ? R.string.delete_account_ellipsis : R.string.delete_account);
    }

    @Override
    public void showMessage(String message) {
        ((ProfileActivity) getActivity()).showSnackbar(message);
    }

    @Override
    public void launchIntent(Intent signInIntent, int signInResult) {
        // Started from the fragment rather than the activity, so the result arrives in this
        // fragment's onActivityResult.
        startActivityForResult(signInIntent, signInResult);
    }

    @Override
    public void setFormEnabled(boolean enabled) {
        // Switches every control, including the activity's save item. The presenter passes false
        // before each asynchronous step and true in its completion paths.
        connectGoogleView.setEnabled(enabled);
        connectFacebookView.setEnabled(enabled);
        deleteAccountLayout.setEnabled(enabled);
        toggleNewPasswordButton.setEnabled(enabled);
        toggleConfirmPasswordButton.setEnabled(enabled);
        ((ProfileActivity) getActivity()).saveMenuItem.setEnabled(enabled);
        emailEditText.setEnabled(enabled);
        newPasswordEditText.setEnabled(enabled);
        confirmPasswordEditText.setEnabled(enabled);
    }

    /**
     * Text fields and provider names are always recoloured. The delete row is recoloured only when
     * view is null or some other view. Example: deleteAccount passes the delete row with false, so
     * every field takes its disabled colour while the delete row keeps its current one.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateFieldColors(View view, boolean enabled) {
        emailEditText.setTextColor(ThemeColors.INSTANCE.blackOrGrayColor(emailEditText.getContext(), enabled));
        newPasswordEditText.setTextColor(ThemeColors.INSTANCE.blackOrGrayColor(newPasswordEditText.getContext(), enabled));
        confirmPasswordEditText.setTextColor(ThemeColors.INSTANCE.blackOrGrayColor(confirmPasswordEditText.getContext(), enabled));

        googleNameView.setTextColor(ThemeColors.INSTANCE.blackOrGrayColor(googleNameView.getContext(), enabled));
        facebookNameView.setTextColor(ThemeColors.INSTANCE.blackOrGrayColor(googleNameView.getContext(), enabled));
        if(view!=null){
            if(view!=deleteAccountLayout) {
                deleteAccountTextView.setTextColor(ThemeColors.INSTANCE.redOrGrayColor(deleteAccountTextView.getContext(), enabled));
                // Drawable.setTint needs API 21, which the TargetApi annotation on this method
                // declares.
                deleteAccountImageView.getDrawable().setTint(ThemeColors.INSTANCE.redOrGrayColor(deleteAccountLayout.getContext(), enabled));
            }
        }
        else{
            deleteAccountTextView.setTextColor(ThemeColors.INSTANCE.redOrGrayColor(deleteAccountTextView.getContext(), enabled));
            deleteAccountImageView.getDrawable().setTint(ThemeColors.INSTANCE.redOrGrayColor(deleteAccountLayout.getContext(), enabled));
        }
    }

    @Override
    public Fragment asFragment() {
        // Gives the presenter a Fragment for the Facebook LoginManager, which starts login from
        // this fragment so the result reaches onActivityResult here.
        return this;
    }

    /**
     * Only afterTextChanged acts. Any change, including a programmatic setText after attachment,
     * marks the email as changed and enables the save item.
     */
    private class EmailTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            emailChanged = true;
            setMenuEnabled(true);
        }
    }

    /**
     * Attached only to the new-password field, so edits to the confirm field alone neither set
     * passwordChanged nor enable the save item.
     */
    private class PasswordTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            passwordChanged = true;
            setMenuEnabled(true);
        }
    }
}
