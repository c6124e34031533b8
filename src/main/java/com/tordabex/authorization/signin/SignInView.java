/*
 * Lists what SignInPresenter needs from the sign-in screen: the provider and anonymous buttons, a
 * loading flag for each route, the typed email and password, launching an intent for a result, and
 * moving on to the main screen or the sync dialog.
 */
package com.tordabex.authorization.signin;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.tordabex.authorization.AuthView;
import com.tordabex.connection.Connection;

import java.util.List;

public interface SignInView extends AuthView {
    Button getGoogleButton();

    Button getEmailButton();

    void setFacebookLoading(boolean b);

    Button getAnonymousButton();

    void openMainScreen();

    void onEmailNotVerified();

    Fragment getFragment();

    String getPassword();

    /**
     * mode is the route marker 21, 22 or 23 passed from SignInPresenter.
     */
    void showSyncDialog(int mode, List<Connection> connections);

    void startForResult(Intent signInIntent, int code);

    void setControlsEnabled(boolean b);
    /**
     * Takes any of the buttons despite the parameter name; the presenter also passes null here.
     */
    void setButtonEnabled(View facebook_btn, boolean b);

    String getEmail();

    void onVerificationEmailSent();

    Button getFacebookButton();

    void setEmailLoading(boolean b);

    void setGoogleLoading(boolean b);

}
