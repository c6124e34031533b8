/*
 * Declares what the presenter needs from the edit-profile screen: setters for the email, provider
 * rows, progress and busy states; validators; change flags it reads and clears; and hooks for
 * starting intents, opening reauth dialogs and closing the profile.
 */
package com.tordabex.profile.account;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.tordabex.profile.ProfileActivityContract;

public interface ProfileView extends ProfileActivityContract {

    void setEmail(String email);
    void setGoogleName(String name);
    void setGoogleConnected(boolean connected);
    void setGoogleSigningIn(boolean signingIn);
    void setGoogleDisconnecting(boolean disconnecting);
    void setFacebookName(String name);
    void setFacebookConnected(boolean connected);
    void setFacebookSigningIn(boolean signingIn);
    void setFacebookDisconnecting(boolean disconnecting);
    void setProgressVisible(boolean visible);
    void setDeleteAccountInProgress(boolean inProgress);
    void setMenuEnabled(boolean enabled);
    void setFormEnabled(boolean enabled);
    void clearPasswordFields();
    void updateFieldColors(View view, boolean enabled);
    LinearLayout getDeleteAccountView();
    /**
     * In EditProfileFragment both validators return the value only when it passes and null
     * otherwise, after showing the field error.
     */
    String getValidNewPassword();
    String getValidEmail();
    boolean hasEmailChanged();
    boolean hasPasswordChanged();
    void clearEmailChanged();
    void clearPasswordChanged();

    void launchIntent(Intent signInIntent, int signInResult);
    void showReauthDialog(int requestCode);
    void closeProfile();
    Fragment asFragment();
}
