/*
 * Drives the sign-in screen through four routes: Facebook, Google, email with password, and an
 * anonymous skip. Each credentialed route shows a loading state on the SignInView and disables its
 * button. It then chains asynchronous Firebase tasks whose listeners either restore the controls
 * and show a mapped error, or pass the user id to checkProfileAndLoad. That step reads the user's
 * Firestore profile and caches two stamps in the "user_profile" preferences, then opens the sync
 * dialog when local connections exist and the main screen otherwise. The only state held is the
 * FirebaseAuth instance and the view.
 */
package com.tordabex.authorization.signin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.Connection;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.error.ErrorMessages;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;

import timber.log.Timber;

import java.util.Arrays;
import java.util.List;

public class SignInPresenter {

    /**
     * Taken once at construction and used by the email route for sign-in and the current-user
     * lookup; checkCurrentUser fetches FirebaseAuth.getInstance() again instead.
     */
    private FirebaseAuth firebaseAuth;
    private SignInView view;

    SignInPresenter(SignInView view) {
        firebaseAuth = FirebaseAuth.getInstance();
        this.view = view;
    }

    /**
     * Builds a fresh ConnectionRepository from the view's context on every call, so the list
     * reflects what is stored at the moment a sign-in finishes; the empty or non-empty result
     * decides between the main screen and the sync dialog.
     */
    private List<Connection> getConnections() {
        ConnectionRepository repository = new ConnectionRepository(view.getContext());
        return repository.getConnections();
    }

    /**
     * Prepares the shared callback manager, starts the login from the view's fragment asking only
     * for public_profile, then registers the result callback. Success continues in
     * handleFacebookToken. Cancel and error re-enable the controls and the Facebook button, and an
     * error also shows a message chosen by ErrorMessages.
     */
    public void signInWithFacebook() {
        Timber.i("Sign in with facebook");
        view.setFacebookLoading(true);
        view.setButtonEnabled(view.getFacebookButton(), false);
        MainApp.getInstance().getAppServices().initFacebookCallbackManager();
        LoginManager.getInstance().logInWithReadPermissions(view.getFragment(), Arrays.asList("public_profile"));
        // getCallbackManager reads the manager set up by initFacebookCallbackManager above, so
        // that call has to come first.
        LoginManager.getInstance().registerCallback(MainApp.getInstance().getAppServices().getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                view.setFacebookLoading(false);
                view.setControlsEnabled(true);
                view.setButtonEnabled(view.getFacebookButton(), true);
            }

            @Override
            public void onError(FacebookException error) {
                Timber.e(error);
                view.setControlsEnabled(true);
                view.setFacebookLoading(false);
                view.setButtonEnabled(view.getFacebookButton(), true);
                view.showError(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(error)));
            }
        });
    }

    /**
     * Disables all controls, configures Google sign-in for the view's context and launches the
     * client's sign-in intent; the outcome does not return here but arrives later through
     * handleGoogleSignIn.
     */
    public void signInWithGoogle() {
        Timber.i("Sign in with google");
        view.setGoogleLoading(true);
        view.setControlsEnabled(false);
        view.setButtonEnabled(view.getGoogleButton(), false);
        MainApp.getInstance().getAppServices().configureGoogleSignIn(view.getContext());
        GoogleSignInClient mGoogleSignInClient = MainApp.getInstance().getAppServices().getGoogleSignInClient(view.getActivity());
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // 1000 is the request code sent with the intent, which Android hands back with the
        // activity result.
        view.startForResult(signInIntent, 1000);
    }

    /**
     * Reads email and password from the view and signs in through FirebaseAuth. Success with a
     * verified address continues to checkProfileAndLoad. Every other outcome shows a message and
     * restores the email button, the loading flag and the controls.
     */
    public void signInWithEmail() {
        Timber.i("Sign in with email and password");
        view.setControlsEnabled(false);
        view.setButtonEnabled(view.getEmailButton(), false);
        view.setEmailLoading(true);
        String email = view.getEmail();
        String password = view.getPassword();
        // A null email or password skips Firebase entirely and restores the UI at once; empty
        // strings are not filtered here.
        if (email != null && password != null) {
            firebaseAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Correct credentials alone are not enough: an unverified address
                            // shows email_is_not_confirmed and calls onEmailNotVerified.
                            // FirebaseUser implements UserInfo, so the cast holds for the
                            // signed-in user.
                            if (!MainApp.getInstance().getAppServices().isEmailNotVerified((UserInfo) firebaseAuth.getCurrentUser())) {
                                // 21 marks the email route; checkProfileAndLoad forwards it
                                // unchanged to showSyncDialog.
                                checkProfileAndLoad(task.getResult().getUser().getUid(), 21);
                            } else {
                                view.showError(view.getContext().getString(R.string.email_is_not_confirmed));
                                view.onEmailNotVerified();
                                view.setControlsEnabled(true);
                                view.setEmailLoading(false);
                                view.setButtonEnabled(view.getEmailButton(), true);
                            }
                        } else {
                            // The exception may be null; only logging is skipped then, and the
                            // null still goes to ErrorMessages to pick the message.
                            Exception exception = task.getException();
                            if (exception != null) {
                                Timber.e(exception);
                            }
                            view.showError(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(exception)));
                            view.setEmailLoading(false);
                            view.setControlsEnabled(true);
                            view.setButtonEnabled(view.getEmailButton(), true);
                        }
                    });
        } else {
            view.setEmailLoading(false);
            view.setControlsEnabled(true);
            view.setButtonEnabled(view.getEmailButton(), true);
        }
    }

    /**
     * Trades the Facebook token for a Firebase sign-in and continues with mode 23. Unlike the
     * email route, an unverified address restores the Facebook controls and calls
     * onEmailNotVerified without showing an error.
     */
    private void handleFacebookToken(AccessToken token) {
        Timber.i("Handle Facebook assess token");
        MainApp.getInstance().getAppServices().firebaseAuthWithFacebook(token).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                FirebaseUser user = task.getResult().getUser();
                if (!MainApp.getInstance().getAppServices().isEmailNotVerified((UserInfo) user)) {
                    checkProfileAndLoad(task.getResult().getUser().getUid(), 23);
                } else {
                    view.setControlsEnabled(true);
                    view.setFacebookLoading(false);
                    view.setButtonEnabled(view.getFacebookButton(), true);
                    view.onEmailNotVerified();
                }
            } else {
                view.setControlsEnabled(true);
                view.setFacebookLoading(false);
                view.setButtonEnabled(view.getFacebookButton(), true);
                view.showError(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(task.getException())));
            }
        });
    }

    /**
     * Receives the Google sign-in result task. getResult(ApiException.class) throws when the
     * Google step failed, and the catch turns that into a message. A null account shows
     * google_account_not_found. Otherwise the account is exchanged for a Firebase sign-in that
     * continues with mode 22; this route makes no email-verification check.
     */
    void handleGoogleSignIn(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount acct = task.getResult(ApiException.class);
            if (acct != null) {
                MainApp.getInstance().getAppServices().firebaseAuthWithGoogle(acct).addOnCompleteListener(task2 -> {
                    if (task2.isSuccessful()) {
                        checkProfileAndLoad(task2.getResult().getUser().getUid(), 22);
                    } else {
                        Exception exception = task2.getException();
                        if (exception != null) {
                            Timber.e("Problem in google sign in: " + exception);
                        }
                        view.showError(view.getActivity().getString(ErrorMessages.INSTANCE.getErrorStringRes(exception)));
                        view.setGoogleLoading(false);
                        view.setControlsEnabled(true);
                        view.setButtonEnabled(view.getGoogleButton(), true);
                    }
                });
            } else {
                Timber.w("Google signIn account == null");
                view.setGoogleLoading(false);
                view.setControlsEnabled(true);
                view.setButtonEnabled(view.getGoogleButton(), true);
                view.showError(view.getContext().getString(R.string.google_account_not_found));

            }
        } catch (ApiException e) {
            Timber.e(e);
            view.showError(view.getActivity().getString(ErrorMessages.INSTANCE.getErrorStringRes(e)));
            view.setGoogleLoading(false);
            view.setControlsEnabled(true);
            view.setButtonEnabled(view.getGoogleButton(), true);
        }
    }

    /**
     * Makes no Firebase call: stores is_user_anonymously = true and opens the main screen
     * directly.
     */
    public void signInAnonymously() {
        Timber.i("Sign in without authorize");
        view.setControlsEnabled(false);
        view.setButtonEnabled(view.getAnonymousButton(), false);
        saveAnonymousState(true);
        view.openMainScreen();
    }

    /**
     * Sends a verification email to the current Firebase user and signs them out once it is sent.
     * After verifying, the user has to log in again. The buttons stay disabled while the request
     * runs and are re-enabled in both outcomes.
     */
    void checkCurrentUser() {
        view.setButtonEnabled(null, false);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, no email is sent.
        if (user != null) {
            MainApp.getInstance().getAppServices().sendEmailVerification(user).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    view.setButtonEnabled(null, true);
                    view.onVerificationEmailSent();
                    MainApp.getInstance().getAppServices().signOutFirebase();
                } else {
                    view.setButtonEnabled(null, true);
                    view.showError(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(task.getException())));
                }
            });
        }
    }

    /**
     * Runs when the user has no Firestore profile document. changePasswordAndEmail works on the io
     * scheduler, and its result is observed on the main thread because both callbacks touch the
     * view. Completion leads to the same connections check as checkProfileAndLoad; failure shows
     * the mapped error and restores the email controls. The returned Disposable is not kept, hence
     * the CheckResult suppression.
     */
    @SuppressLint("CheckResult")
    private void loadConnections(@NonNull String uid, int mode) {
        MainApp.getInstance().getStateTracker().changePasswordAndEmail(uid, MainApp.getInstance().getBaseContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            List<Connection> connections = getConnections();
                            if (!connections.isEmpty()) {
                                view.showSyncDialog(mode, connections);
                            } else {
                                view.openMainScreen();
                            }
                        }, e -> {
                            Timber.e(e);
                            view.showError(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(e)));
                            view.setEmailLoading(false);
                            view.setControlsEnabled(true);
                            view.setButtonEnabled(view.getEmailButton(), true);
                        });
    }

    /**
     * Final step shared by the three credentialed routes, with mode 21, 22 or 23. When the
     * document exists, it copies changePasswordStamp and changeEmailStamp into "user_profile"
     * (null for an absent field) and then checks local connections. A missing document defers to
     * loadConnections.
     */
    private void checkProfileAndLoad(String user_uid, int mode) {
        MainApp.getInstance().getStateTracker().fetchUserDocument(user_uid)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot firebaseUser = task.getResult();
                        if (firebaseUser.exists()) {
                            SharedPreferences.Editor editor = MainApp.getInstance().getApplicationContext().getSharedPreferences("user_profile", Context.MODE_PRIVATE).edit();
                            editor.putString("change_password_state", firebaseUser.getString("changePasswordStamp"));
                            editor.putString("change_email_state", firebaseUser.getString("changeEmailStamp"));
                            editor.apply();
                            List<Connection> connections = getConnections();
                            if (!connections.isEmpty()) {
                                view.showSyncDialog(mode, connections);
                            } else {
                                view.openMainScreen();
                            }
                        } else {
                            loadConnections(user_uid, mode);
                        }
                    } else {
                        // On a failed fetch the user is signed out, and all three loading flags
                        // and every control are reset, because any route may have led here.
                        MainApp.getInstance().getAppServices().signOutFirebase();
                        view.setControlsEnabled(true);
                        view.setButtonEnabled(null, true);
                        view.setEmailLoading(false);
                        view.setFacebookLoading(false);
                        view.setGoogleLoading(false);
                        view.showError(view.getContext().getString(ErrorMessages.INSTANCE.getErrorStringRes(task.getException())));
                    }
                });
    }

    /**
     * Writes into the same "user_profile" file that checkProfileAndLoad uses for the stamps;
     * apply() makes the value readable at once and saves it to disk in the background.
     */
    private void saveAnonymousState(boolean state) {
        SharedPreferences.Editor editor = MainApp.getInstance().getApplicationContext().getSharedPreferences("user_profile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_user_anonymously", state);
        editor.apply();
    }
}
