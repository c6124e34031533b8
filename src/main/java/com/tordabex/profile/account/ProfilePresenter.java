/*
 * Drives the edit-profile screen by validating input through a ProfileView, calling Firebase Auth
 * and the app's services, and pushing the resulting state back to the view. A user action disables
 * the form up front, and its completion paths re-enable it. Saving updates the email first, then
 * the password once the email and its state-tracker step have both succeeded. Deletion removes
 * stored connections, deletes the Firebase user, then deletes its document. Recent-login errors
 * open a reauth dialog with 11111, 12222 or 13333, and the view's onResult calls submitChanges or
 * deleteAccount again.
 */
package com.tordabex.profile.account;

import android.annotation.SuppressLint;
import android.content.Intent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.error.ErrorMessages;
import com.tordabex.profile.AccountAccessHelper;
import com.tordabex.profile.ProfileActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;

import com.tordabex.utils.ErrorLogger;

import java.util.Arrays;

/**
 * Inherits hasAccountAccess and releaseAccountAccess from AccountAccessHelper; they are used when
 * the last provider is removed and during account deletion.
 */
public class ProfilePresenter extends AccountAccessHelper {

    /**
     * Held for the presenter's lifetime; every asynchronous callback below calls into it when it
     * completes.
     */
    private ProfileView view;

    public ProfilePresenter(ProfileView view) {
        this.view = view;
    }

    private void changeEmail(FirebaseUser user) {

        String email = view.getValidEmail();

        // A null result means the fragment has already shown the field error, so this only undoes
        // the busy state that submitChanges set and sends nothing.
        if(email == null){
            view.setFormEnabled(true);
            view.setProgressVisible(false);
            view.updateFieldColors(null, true);
            return;
        }

        // The form is re-enabled as soon as Firebase answers, before the state-tracker step, so
        // the steps that follow run with the form usable.
        user.updateEmail(email).addOnCompleteListener(task ->{
            view.setFormEnabled(true);
            view.setProgressVisible(false);
            view.updateFieldColors(null, true);
            if(task.isSuccessful()) {
                // The state-tracker work runs on the io scheduler and reports on the main thread,
                // because its callbacks touch views.
                MainApp.getInstance().getStateTracker().changeEmail(user.getUid(), view.getContext())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            view.setMenuEnabled(false);
                            // refreshAccountState calls setEmail, whose watcher sets emailChanged
                            // again, so clearEmailChanged must run after it.
                            refreshAccountState();
                            view.clearEmailChanged();

                            // The password update starts only after a complete email success; if
                            // any email step fails, the password is left untouched.
                            if(view.hasPasswordChanged())
                                changePassword(user);
                            else
                                view.showMessage(view.getContext().getString(R.string.msg_operation_completed));
                        }, error -> {
                            ErrorLogger.logException(error);
                            view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
                        });
            }
            else {
                Exception error = task.getException();
                if(error != null) {
                    ErrorLogger.logException(error);
                }

                // A recent-login error opens the reauth dialog with 11111. The fragment then calls
                // submitChanges, which sees emailChanged still set, because that flag is cleared
                // only on success, and retries.
                if(error instanceof FirebaseAuthRecentLoginRequiredException) {
                    view.showReauthDialog(11111);
                } else {
                    // Failures other than recent-login show here as an activity toast, while the
                    // other branches use the view's showMessage.
                    ProfileActivity activity = (ProfileActivity)view.getActivity();
                    activity.showToast(view.getActivity().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
                }
            }
        });
    }

    private void changePassword(FirebaseUser user) {

        // Null means the fragment has already shown the field errors, so only the busy state is
        // undone.
        String password = view.getValidNewPassword();

        if(password == null){
            view.setFormEnabled(true);
            view.setProgressVisible(false);
            view.updateFieldColors(null, true);
            return;
        }

        user.updatePassword(password).addOnCompleteListener(task ->{
            view.setFormEnabled(true);
            view.setProgressVisible(false);
            view.updateFieldColors(null, true);
            if(task.isSuccessful()) {
                MainApp.getInstance().getStateTracker().changePassword(user.getUid(), view.getContext())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            view.showMessage(view.getContext().getString(R.string.msg_operation_completed));
                            // clearPasswordFields fires the password watcher, so
                            // clearPasswordChanged must follow it or passwordChanged would stay
                            // true.
                            view.clearPasswordFields();
                            view.clearPasswordChanged();
                        }, error -> {
                            ErrorLogger.logException(error);
                            view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
                        });
            }
            else {
                Exception error = task.getException();
                if(error != null) {
                    ErrorLogger.logException(error);
                }

                if(error instanceof FirebaseAuthRecentLoginRequiredException) {
                    // After reauthentication, onResult calls submitChanges, which reaches
                    // changePassword again when emailChanged is no longer set.
                    view.showReauthDialog(12222);
                } else {
                    view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
                }
            }
        });
    }

    /**
     * Example: unlinking Facebook while Google stays linked leaves a provider, so the form is
     * re-enabled. Unlinking the last provider makes refreshProviders return false, and the user is
     * signed out and the profile closed.
     */
    private void refreshAccountState() {

        if(refreshProviders()) {

            view.setFormEnabled(true);
            view.setMenuEnabled(false);
            view.updateFieldColors(null, true);

            return;
        }

        // The result is used only to log a warning; sign-out follows either way.
        if(!hasAccountAccess(view.getContext())) {
            ErrorLogger.logWarning("Local database not clear");
        }

        MainApp.getInstance().getAppServices().signOutFirebase();
        view.closeProfile();
    }

    /**
     * Looks up the three provider ids one by one, updates every row whether or not its provider is
     * found, and returns true if any is linked. The "firebase" entry supplies the email field.
     */
    private boolean refreshProviders() {

        boolean hasValidProvider = false;

        UserInfo firebaseProvider = MainApp.getInstance().getAppServices().findProviderInfo("firebase");
        if(firebaseProvider!=null){
            view.setEmail(firebaseProvider.getEmail());
            hasValidProvider = true;
        }
        else{
            view.setEmail(null);
        }
        UserInfo facebookProvider = MainApp.getInstance().getAppServices().findProviderInfo("facebook.com");
        if(facebookProvider!=null){
            view.setFacebookName(facebookProvider.getDisplayName());
            view.setFacebookConnected(true);
            hasValidProvider = true;
        }
        else{
            view.setFacebookName(null);
            view.setFacebookConnected(false);
        }
        UserInfo googleProvider = MainApp.getInstance().getAppServices().findProviderInfo("google.com");
        if(googleProvider!=null){
            view.setGoogleName(googleProvider.getDisplayName());
            view.setGoogleConnected(true);
            hasValidProvider = true;
        }
        else{
            view.setGoogleName(null);
            view.setGoogleConnected(false);
        }

        return hasValidProvider;
    }

    private void signInWithFacebook() {
        ErrorLogger.logInfo("Sign in with facebook");
        view.updateFieldColors(null, false);

        // Login starts from the view's fragment, so its result comes back through the fragment's
        // onActivityResult, which passes it to the callback manager this callback is registered
        // on.
        MainApp.getInstance().getAppServices().initFacebookCallbackManager();

        LoginManager.getInstance().logInWithReadPermissions(view.asFragment(), Arrays.asList("public_profile"));

        LoginManager.getInstance().registerCallback(MainApp.getInstance().getAppServices().getCallbackManager(), new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Success does not restore the form here; linkCredential's completion does so
                // through refreshAccountState.
                handleFacebookToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                view.setFormEnabled(true);
                view.setFacebookSigningIn(false);
                view.updateFieldColors(null, true);
            }

            @Override
            public void onError(FacebookException e) {
                ErrorLogger.logException(e);
                view.setFormEnabled(true);
                view.setFacebookSigningIn(false);
                view.updateFieldColors(null, true);
                view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(e)));
            }
        });
    }

    private void signInWithGoogle() {

        MainApp.getInstance().getAppServices().configureGoogleSignIn(view.getContext());

        Intent signInIntent = MainApp.getInstance().getAppServices().getGoogleSignInClient(view.getActivity()).getSignInIntent();
        // Code 1000 must match the branch in the view's onActivityResult that hands the result to
        // handleGoogleSignInResult.
        view.launchIntent(signInIntent, 1000);
    }

    /**
     * Reached from startAccountDeletion and, after reauthentication, straight from the view's
     * onResult with 13333, so it sets the busy state itself.
     */
    @SuppressLint("CheckResult")
    void deleteAccount() {
        view.setDeleteAccountInProgress(true);
        view.setFormEnabled(false);
        view.updateFieldColors(view.getDeleteAccountView(), false);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user==null)
            return;

        user.delete().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The user document is removed only after the Firebase user is gone; on success
                // the app signs out and closes the profile.
                MainApp.getInstance().getStateTracker().deleteUserDocument(user.getUid())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            MainApp.getInstance().getAppServices().signOutFirebase();

                            view.closeProfile();
                        }, error -> {
                            ErrorLogger.logException(error);
                            view.setFormEnabled(true);
                            view.setDeleteAccountInProgress(false);
                            view.updateFieldColors(view.getDeleteAccountView(), true);
                            ((ProfileActivity) view.getActivity()).active = true;
                            view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
                        });
            } else {
                Exception error = task.getException();
                if(error != null) {
                    ErrorLogger.logException(error);
                }

                if(error instanceof FirebaseAuthRecentLoginRequiredException) {
                    // The busy state is not reset on this path, and the retry through 13333 sets
                    // it again.
                    view.showReauthDialog(13333);
                } else {
                    view.setFormEnabled(true);
                    view.setDeleteAccountInProgress(false);
                    view.updateFieldColors(view.getDeleteAccountView(), true);
                    view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
                }
            }
        });
    }

    /**
     * Fills the provider rows and email, then disables the save item and clears both flags, since
     * setEmail may have counted as an edit.
     */
    public void onViewLoaded() {
        refreshProviders();
        view.setMenuEnabled(false);
        view.clearEmailChanged();
        view.clearPasswordChanged();
    }

    /**
     * Email takes precedence: when both flags are set only changeEmail starts here, and it chains
     * into changePassword after success.
     */
    @SuppressLint("CheckResult")
    public void submitChanges() {
        view.setFormEnabled(false);
        view.setProgressVisible(true);
        view.updateFieldColors(null, false);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // With no signed-in user there is nothing to update, so the busy state is undone at once.
        if(user==null) {
            view.setFormEnabled(true);
            view.setProgressVisible(false);
            view.updateFieldColors(null, true);
            return;
        }

        // Reads the flags fresh on each call, so a retry from the reauth dialog repeats whichever
        // update is still pending.
        if(view.hasEmailChanged()) {
            changeEmail(user);
        }
        else if(view.hasPasswordChanged())
            changePassword(user);
    }

    // Signs out of Google and removes the Google provider from the user
    private void linkGoogle(FirebaseUser user) {

        MainApp.getInstance().getAppServices().configureGoogleSignIn(view.getContext());
        // The unlink waits for the sign-out to finish and is skipped if the sign-out fails. A
        // successful unlink refreshes the rows, which signs the user out when no provider remains.
        MainApp.getInstance().getAppServices().signOutGoogle(view.getContext()).addOnCompleteListener(task -> {
            if(task.isSuccessful()) {
                MainApp.getInstance().getAppServices().unlinkProvider(user, "google.com").addOnCompleteListener(task2 -> {
                    if(task2.isSuccessful()) {
                        refreshAccountState();
                    } else {
                        view.setGoogleDisconnecting(false);
                        view.setFormEnabled(true);
                        view.updateFieldColors(null, true);
                        Exception error = task2.getException();
                        if(error != null) {
                            ErrorLogger.logException(error);
                        }
                        view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
                    }
                });
            } else {
                view.setGoogleSigningIn(false);
                view.setFormEnabled(true);
                view.updateFieldColors(null, true);
                Exception error = task.getException();
                if(error != null) {
                    ErrorLogger.logException(error);
                }
                view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
            }
        });
    }

    /**
     * Stored connections are removed and local access released before the Firebase user is
     * deleted. The activity's active flag is cleared here and set again on each failure path
     * below.
     */
    void startAccountDeletion(){
        view.setDeleteAccountInProgress(true);
        view.setFormEnabled(false);
        view.updateFieldColors(view.getDeleteAccountView(), false);
        ((ProfileActivity) view.getActivity()).active = false;

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user==null){
            view.setDeleteAccountInProgress(false);
            view.setFormEnabled(true);
            view.updateFieldColors(view.getDeleteAccountView(), true);
            ((ProfileActivity) view.getActivity()).active = true;
            return;
        }
        // The fetched list is read only when the task succeeded; an empty list skips the cleanup
        // and goes straight to deletion.
        MainApp.getInstance().getDataStore().fetchConnections()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult().isEmpty()) {
                            deleteAccount();
                        } else {
                            // deleteAccount runs right after these calls in the same callback, and
                            // their return values are not used.
                            MainApp.getInstance().getDataStore().removeConnections(task.getResult());
                            releaseAccountAccess(view.getContext());
                            hasAccountAccess(view.getContext());
                            MainApp.getInstance().clearCurrentConnection();
                            deleteAccount();
                        }
                    } else {
                        view.setFormEnabled(true);
                        view.setDeleteAccountInProgress(false);
                        view.updateFieldColors(view.getDeleteAccountView(), true);
                        ((ProfileActivity) view.getActivity()).active = true;
                        Exception error = task.getException();
                        if(error != null) {
                            ErrorLogger.logException(error);
                        }
                        view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
                    }
                });
    }

    // Signs out of Facebook and removes the Facebook provider from the user
    private void linkFacebook(FirebaseUser user) {

        // The Facebook session is logged out first, and the unlink is requested whatever that
        // logout did, unlike linkGoogle, which waits for its sign-out.
        MainApp.getInstance().getAppServices().logOutFacebook();
        MainApp.getInstance().getAppServices().unlinkProvider(user, "facebook.com").addOnCompleteListener(task -> {
            if(task.isSuccessful()) {
                refreshAccountState();
            } else {
                view.setFacebookDisconnecting(false);
                view.setFormEnabled(true);
                view.updateFieldColors(null, true);
                Exception error = task.getException();
                if(error != null) {
                    ErrorLogger.logException(error);
                }
                view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
            }
        });
    }

    /**
     * Toggles on the current state. Example: a user linked only by email clicks the Facebook row,
     * findProviderInfo returns null, and sign-in and linking start. With a provider present, it is
     * unlinked.
     */
    void connectFacebook(){

        view.setFormEnabled(false);
        view.updateFieldColors(null, false);

        UserInfo facebookProvider = MainApp.getInstance().getAppServices().findProviderInfo("facebook.com");
        if(facebookProvider==null) {
            view.setFacebookSigningIn(true);
            signInWithFacebook();
        }
        else {
            view.setFacebookDisconnecting(true);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if(user!=null) {
                linkFacebook(user);
            }
            else {
                // Provider info exists but no user is signed in, so there is nothing to unlink and
                // the busy state is undone.
                view.setFacebookDisconnecting(false);
                view.setFormEnabled(true);
                view.updateFieldColors(null, true);
            }
        }
    }

    void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult with ApiException.class rethrows a failed sign-in as ApiException, handled
            // below. On success the ID token becomes a Firebase credential with a null access
            // token.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if(account != null) {
                AuthCredential authCredential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                linkCredential(FirebaseAuth.getInstance().getCurrentUser(), authCredential);
            }
            else {
                ErrorLogger.logWarning("Google signIn account == null");
                view.setFormEnabled(true);
                view.showMessage(view.getContext().getString(R.string.google_account_not_found));
                view.setGoogleSigningIn(false);
                view.updateFieldColors(null, true);
            }
        } catch (ApiException error) {
            ErrorLogger.logException(error);
            view.setFormEnabled(true);
            // The raw exception message is shown here rather than a mapped string resource.
            view.showMessage(error.getMessage());
            view.setGoogleSigningIn(false);
            view.updateFieldColors(null, true);
        }
    }

    /**
     * The same toggle as connectFacebook, using the "google.com" provider and the intent-based
     * Google sign-in.
     */
    void connectGoogle(){

        view.setFormEnabled(false);
        view.updateFieldColors(null, false);

        UserInfo googleProvider = MainApp.getInstance().getAppServices().findProviderInfo("google.com");
        if(googleProvider == null) {
            view.setGoogleSigningIn(true);
            signInWithGoogle();
        }
        else {
            view.setGoogleDisconnecting(true);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if(user!=null) {
                linkGoogle(user);
            }
            else {
                view.updateFieldColors(null, true);
                view.setGoogleSigningIn(false);
                view.setFormEnabled(true);
            }
        }
    }

    private void handleFacebookToken(AccessToken token) {

        // Turns the Facebook access token string into a Firebase credential and links it to the
        // current user.
        AuthCredential authCredential = FacebookAuthProvider.getCredential(token.getToken());
        linkCredential(FirebaseAuth.getInstance().getCurrentUser(), authCredential);
    }

    private void linkCredential(FirebaseUser user, AuthCredential authCredential) {
        // refreshAccountState runs after success and failure alike, so the rows and form match the
        // providers actually linked; a failure also shows the mapped error message.
        MainApp.getInstance().getAppServices().linkCredential(user, authCredential).addOnCompleteListener(task -> {
            refreshAccountState();
            if(!task.isSuccessful()) {
                Exception error = task.getException();
                if(error != null) {
                    ErrorLogger.logException(error);
                }
                view.showMessage(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
            }
        });
    }
}
