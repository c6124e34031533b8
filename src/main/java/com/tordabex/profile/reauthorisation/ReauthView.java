/*
 * Lists what the presenter calls on its screen: validating input, switching progress text,
 * enabling widgets, recolouring buttons, launching sign-in intents and reporting success.
 * ReauthDialogFragment implements it, and its fragment base class supplies dismiss, getActivity
 * and getContext.
 */
package com.tordabex.profile.reauthorisation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

interface ReauthView {

    /**
     * Both validators return the input when it is valid and null otherwise.
     */
    String validateEmail();

    String validatePassword();

    void setFacebookInProgress(boolean inProgress);

    void setGoogleSignInInProgress(boolean inProgress);

    void setSignInInProgress(boolean inProgress);

    void showToast(String message);

    void dismiss();

    void startIntentForResult(Intent intent, int requestCode);

    void notifyRequestCode();

    void setInputsEnabled(boolean enabled);

    void applyTheme(View clickedButton, boolean enabled);

    Fragment asFragment();

    Activity getActivity();

    Context getContext();

    Button getFacebookSignInButton();

    Button getGoogleSignInButton();

    Button getSignInButton();
}
