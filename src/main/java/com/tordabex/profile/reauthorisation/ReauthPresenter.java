/*
 * Runs three ways of reauthenticating the current user: email and password, Google sign-in and
 * Facebook login, with the app services doing the actual reauthentication. Each flow disables the
 * view's inputs and puts its button into progress, and the email and Facebook flows also recolour
 * the other buttons. On success each flow calls notifyRequestCode and then dismiss. On failure it
 * re-enables inputs, restores the button text and colours, and logs any exception, and failed
 * reauthentications and Facebook errors also show a toast. The Google and Facebook flows finish
 * later, through the fragment's onActivityResult, which calls handleGoogleSignInResult or feeds
 * the Facebook callback manager.
 */
package com.tordabex.profile.reauthorisation;

import android.content.Intent;

import com.tordabex.utils.ErrorLogger;

import com.tordabex.MainApp;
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

import java.util.Arrays;

public class ReauthPresenter {

    // Request code for the Google sign-in intent.
    static final int RC_SIGN_IN = 1000;

    /**
     * The only state; every UI change and every lookup of context, activity or buttons goes
     * through it.
     */
    private ReauthView view;

    ReauthPresenter(ReauthView view) {
        this.view = view;
    }

    /**
     * Disables input and marks progress before validating; each early return undoes those three
     * steps so the dialog is usable again.
     */
    public void onEmailSignInClicked() {
        view.setInputsEnabled(false);
        view.setSignInInProgress(true);
        view.applyTheme(view.getSignInButton(), false);

        // Both validators run before the check, so an invalid email and a too-short password show
        // their errors together.
        String email = view.validateEmail();
        String password = view.validatePassword();

        if (email == null
                || password == null) {
            view.setSignInInProgress(false);
            view.applyTheme(view.getSignInButton(), true);
            view.setInputsEnabled(true);
            return;
        }

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in Firebase user there is nothing to reauthenticate, so the view is
        // restored without a message.
        if (currentUser == null) {
            view.setSignInInProgress(false);
            view.applyTheme(view.getSignInButton(), true);
            view.setInputsEnabled(true);
            return;
        }

        MainApp.getInstance().getAppServices()
                .reauthenticateWithEmail(currentUser, email, password)
                .addOnCompleteListener(task -> {
                    // Runs when the reauthentication task completes; only success reports the
                    // request code and closes the dialog.
                    if (task.isSuccessful()) {
                        view.notifyRequestCode();
                        view.dismiss();
                    } else {
                        view.setInputsEnabled(true);
                        view.setSignInInProgress(false);
                        view.applyTheme(view.getSignInButton(), true);
                        Exception exception = task.getException();
                        if (exception != null) {
                            ErrorLogger.logException(exception);
                        }
                        // The exception may be null here, and it is passed to ErrorMessages as it
                        // is.
                        view.showToast(
                                view.getContext().getString(ErrorMessages.INSTANCE
                                        .getErrorStringRes(exception))
                        );
                    }
                });
    }

    /**
     * No recolouring happens in this flow. Sign-in is configured before the client is fetched, and
     * the intent is started with RC_SIGN_IN so the fragment's onActivityResult routes its result
     * to handleGoogleSignInResult.
     */
    public void onGoogleSignInClicked() {
        view.setGoogleSignInInProgress(true);
        view.setInputsEnabled(false);

        MainApp.getInstance().getAppServices().configureGoogleSignIn(view.getContext());
        GoogleSignInClient signInClient =
                MainApp.getInstance().getAppServices().getGoogleSignInClient(view.getActivity());
        Intent intent = signInClient.getSignInIntent();
        view.startIntentForResult(intent, RC_SIGN_IN);
    }

    public void onFacebookSignInClicked() {
        ErrorLogger.logInfo("Sign in with facebook");
        view.setInputsEnabled(false);
        view.setFacebookInProgress(true);
        view.applyTheme(view.getFacebookSignInButton(), false);

        // The callback manager is set up before login starts; the fragment forwards non-Google
        // activity results to this same manager.
        MainApp.getInstance().getAppServices().initFacebookCallbackManager();
        MainApp.getInstance().getAppServices().logOutFacebook();

        // Login runs from the fragment, so its activity result comes back through the fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(
                view.asFragment(),
                Arrays.asList("public_profile"));

        // Registered just after login is launched, because the result only arrives later through
        // onActivityResult; each branch unregisters it once login finishes.
        LoginManager.getInstance().registerCallback(MainApp.getInstance()
                .getAppServices().getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LoginManager.getInstance().unregisterCallback(MainApp.getInstance()
                        .getAppServices().getCallbackManager());
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                LoginManager.getInstance().unregisterCallback(MainApp.getInstance()
                        .getAppServices().getCallbackManager());
                view.setInputsEnabled(true);
                view.setFacebookInProgress(false);
                view.applyTheme(view.getFacebookSignInButton(), true);
            }

            @Override
            public void onError(FacebookException exception) {
                LoginManager.getInstance().unregisterCallback(MainApp.getInstance()
                        .getAppServices().getCallbackManager());
                ErrorLogger.logException(exception);
                view.setInputsEnabled(true);
                view.setFacebookInProgress(false);
                view.applyTheme(view.getFacebookSignInButton(), true);
                view.showToast(
                        view.getContext().getString(ErrorMessages.INSTANCE
                                .getErrorStringRes(exception))
                );
            }
        });
    }

    /**
     * getResult(ApiException.class) throws ApiException when Google sign-in failed. That case and
     * a null account both restore the view without a toast, while a failed reauthentication with a
     * valid account also shows one.
     */
    public void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                MainApp.getInstance().getAppServices().reauthenticateWithGoogle(account)
                        .addOnCompleteListener(taskAuth -> {
                            if (taskAuth.isSuccessful()) {
                                view.notifyRequestCode();
                                view.dismiss();
                            } else {
                                view.setInputsEnabled(true);
                                view.setGoogleSignInInProgress(false);
                                view.applyTheme(view.getGoogleSignInButton(), true);
                                Exception exception = taskAuth.getException();
                                if (exception != null) {
                                    ErrorLogger.logException(exception);
                                }
                                view.showToast(
                                        view.getContext().getString(ErrorMessages.INSTANCE
                                                .getErrorStringRes(exception))
                                );

                            }
                        });
            } else {
                ErrorLogger.logWarning("Google signIn account == null");
                view.setInputsEnabled(true);
                view.setGoogleSignInInProgress(false);
                view.applyTheme(view.getGoogleSignInButton(), true);
            }
        } catch (ApiException e) {
            ErrorLogger.logException(e);
            view.setInputsEnabled(true);
            view.setGoogleSignInInProgress(false);
            view.applyTheme(view.getGoogleSignInButton(), true);
        }
    }

    /**
     * Inputs are re-enabled before branching, so this happens on both outcomes; the button text
     * and colours are restored only on failure, since success closes the dialog.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        ErrorLogger.logInfo("Handle Facebook assess token");
        MainApp.getInstance().getAppServices().reauthenticateWithFacebook(token)
                .addOnCompleteListener(task -> {
                    view.setInputsEnabled(true);
                    if (task.isSuccessful()) {
                        view.notifyRequestCode();
                        view.dismiss();
                    } else {
                        Exception exception = task.getException();
                        view.applyTheme(view.getFacebookSignInButton(), true);
                        if (exception != null) {
                            ErrorLogger.logException(exception);
                        }
                        view.setFacebookInProgress(false);
                        view.showToast(
                                view.getContext().getString(ErrorMessages.INSTANCE
                                        .getErrorStringRes(exception))
                        );
                    }
                });
    }

}
