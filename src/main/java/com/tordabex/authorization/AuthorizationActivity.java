package com.tordabex.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.BaseActivity;
import com.tordabex.MainActivity;
import com.tordabex.authorization.signin.SignInFragment;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Hosts the sign-in screen. Opened with "from_main_activity" after a sign-out, it always asks;
 * otherwise a user who is signed in, or who chose to go on without an account, goes straight to
 * the main screen.
 */
public class AuthorizationActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean anonymous = getSharedPreferences("user_profile", MODE_PRIVATE).getBoolean("is_user_anonymously", false);
        if (!getIntent().getBooleanExtra("from_main_activity", false)
                && (FirebaseAuth.getInstance().getCurrentUser() != null || anonymous)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_authorization);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contentLayout, SignInFragment.newInstance())
                    .commit();
        }
    }
}
