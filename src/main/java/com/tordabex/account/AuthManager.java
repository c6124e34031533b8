/*
 * Wraps Firebase Authentication together with Google Sign-In and Facebook Login. Provider tokens
 * become Firebase credentials for sign-in, linking and reauthentication, and sign-out ends each
 * provider's session. The only state is two fields, the Google sign-in options and the Facebook
 * callback manager. Both stay null until configureGoogleSignIn and initFacebookCallbackManager
 * run, so those calls must come before any method that reads them. Every other method goes through
 * the shared FirebaseAuth instance or a given FirebaseUser and returns the library's Task for the
 * caller to observe.
 */
package com.tordabex.account;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.PelvaVel.MobileAssistant.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import timber.log.Timber;

/**
 * Auth manager
 */
public final class AuthManager {

    /**
     * Built by configureGoogleSignIn; getGoogleSignInClient and signOutGoogle both pass it to
     * GoogleSignIn.getClient.
     */
    private GoogleSignInOptions googleSignInOptions;
    /**
     * Created by initFacebookCallbackManager, handed out by getCallbackManager and unregistered
     * from LoginManager in logOutFacebook.
     */
    private CallbackManager callbackManager;

    static {
        new AuthManager();
    }

    /**
     * Returns true unless userInfo is non-null and reports a verified email, so a null userInfo
     * counts as not verified: null gives true, an unverified entry gives true, a verified one
     * gives false.
     */
    public boolean isEmailNotVerified(UserInfo userInfo) {
        return !(userInfo != null && userInfo.isEmailVerified());
    }

    @NonNull
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        return FirebaseAuth.getInstance().sendPasswordResetEmail(email);
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();
    }

    @NonNull
    public Task<Void> deleteUser(@NonNull FirebaseUser user) {
        return user.delete();
    }

    /**
     * Sign out from Google API.
     *
     * @param context Context.
     * @return Task to get errors.
     */
    public Task<Void> signOutGoogle(@NonNull Context context) {
        Timber.i("SignOut google account");
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, googleSignInOptions);
        // Access is revoked before signing out, and the caller receives only the signOut task, not
        // the revokeAccess one.
        googleSignInClient.revokeAccess();
        return googleSignInClient.signOut();
    }

    /**
     * Authenticate with FirebaseAuth for Google Api.
     *
     * @param acct Account, used for generated token.
     * @return Task to get errors.
     */
    @NonNull
    public Task<AuthResult> firebaseAuthWithGoogle(@NonNull GoogleSignInAccount acct) {
        Timber.i("FirebaseAuth with Google");
        // The ID token exists because configureGoogleSignIn asked for it with requestIdToken; no
        // access token is passed.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        return FirebaseAuth.getInstance().signInWithCredential(credential);
    }

    /**
     * Configure and build Google sign-in options.
     *
     * @param context Context.
     */
    public void configureGoogleSignIn(@NonNull Context context) {
        // The ID token is requested for the client ID from resources, and firebaseAuthWithGoogle
        // and reauthenticateWithGoogle turn that token into Firebase credentials; requestEmail
        // adds the account email to the sign-in result.
        googleSignInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.google_client_id))
                .requestEmail()
                .build();
    }

    /**
     * Sign out from Facebook API.
     */
    public void logOutFacebook() {
        // The callback manager from initFacebookCallbackManager is detached from LoginManager
        // before logging out.
        LoginManager.getInstance().unregisterCallback(callbackManager);
        LoginManager.getInstance().logOut();
    }

    @NonNull
    public GoogleSignInClient getGoogleSignInClient(@NonNull Activity activity) {
        return GoogleSignIn.getClient(activity, googleSignInOptions);
    }

    public void initFacebookCallbackManager() {
        callbackManager = CallbackManager.Factory.create();
    }

    @NonNull
    public Task<AuthResult> firebaseAuthWithFacebook(@NonNull AccessToken token) {
        Timber.i("FirebaseAuth with Facebook");
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        return FirebaseAuth.getInstance().signInWithCredential(credential);
    }

    /**
     * providerId names the linked provider to remove, in the same form as the "google.com" and
     * "facebook.com" IDs that stop checks.
     */
    public Task<AuthResult> unlinkProvider(@NonNull FirebaseUser firebaseUser, String providerId) {
        return firebaseUser.unlink(providerId);
    }

    @NonNull
    public Task<AuthResult> linkCredential(@NonNull FirebaseUser firebaseUser, @NonNull AuthCredential credential) {
        return firebaseUser.linkWithCredential(credential);
    }

    @NonNull
    public Task<Void> sendEmailVerification(@NonNull FirebaseUser firebaseUser) {
        return firebaseUser.sendEmailVerification();
    }

    public Task<Void> reauthenticateWithEmail(@NonNull FirebaseUser firebaseUser, @NonNull String userEmail , @NonNull String userPassword) {
        // The email and password are wrapped in an EmailAuthProvider credential, and the given
        // user is reauthenticated with it.
        return firebaseUser.reauthenticate(EmailAuthProvider
                .getCredential(userEmail, userPassword));
    }

    @NonNull
    public Task<AuthResult> reauthenticate(@NonNull FirebaseUser firebaseUser, @NonNull AuthCredential credential) {
        // Shared by reauthenticateWithGoogle and reauthenticateWithFacebook; unlike
        // reauthenticateWithEmail, it returns an AuthResult task rather than a Void one.
        return firebaseUser.reauthenticateAndRetrieveData(credential);
    }

    /**
     * Re-authenticates the signed-in user with the ID token of the Google account.
     */
    @NonNull
    public Task<AuthResult> reauthenticateWithGoogle(@NonNull GoogleSignInAccount acct) {
        return reauthenticate(FirebaseAuth.getInstance().getCurrentUser(), GoogleAuthProvider.getCredential(acct.getIdToken(), null));
    }

    @NonNull
    public Task<AuthResult> reauthenticateWithFacebook(@NonNull AccessToken token) {
        // Uses the current Firebase user as returned, so a user must be signed in.
        return reauthenticate(FirebaseAuth.getInstance().getCurrentUser(), FacebookAuthProvider.getCredential(token.getToken()));
    }

    /**
     * Ends the signed-in user's session: the linked Facebook and Google accounts are signed out,
     * then Firebase. A user must be signed in.
     */
    public void stop(@NonNull Context context) {
        // Each provider is logged out only when the current user has it linked; this Facebook
        // branch does not unregister the callback manager as logOutFacebook does.
        if (findProviderInfo("facebook.com") != null) {
            LoginManager.getInstance().logOut();
        }
        if (findProviderInfo("google.com") != null) {
            // The options are rebuilt here, so signOutGoogle has them even if
            // configureGoogleSignIn never ran earlier.
            configureGoogleSignIn(context);
            signOutGoogle(context);
        }
        // Firebase is signed out last because findProviderInfo reads the current user, which must
        // still exist during both provider checks.
        signOutFirebase();
    }

    /**
     * Returns the first provider entry whose ID equals providerId, or null when none matches.
     * providerId must be non-null because equals is called on it. For example, a user linked only
     * to "google.com" gives null for "facebook.com".
     */
    @Nullable
    public UserInfo findProviderInfo(String providerId) {
        UserInfo userInfo = null;

        for (UserInfo ui : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            if (providerId.equals(ui.getProviderId())) {
                userInfo = ui;
                break;
            }
        }

        return userInfo;
    }
}
