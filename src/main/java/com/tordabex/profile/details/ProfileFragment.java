/*
 * Fills three text views from the provider entries that the app's services find for "firebase",
 * "google.com" and "facebook.com". Where an entry or its field is missing, the not_specified text
 * is shown instead. The views are looked up in onCreateView and filled in onViewCreated.
 * onViewCreated also hooks the host activity's edit menu item so that it opens
 * EditProfileFragment.
 */
package com.tordabex.profile.details;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.account.AuthManager;
import com.tordabex.profile.ProfileActivity;
import com.tordabex.profile.account.EditProfileFragment;
import com.google.firebase.auth.UserInfo;

/**
 * Shows the signed-in user's email and the linked Google and Facebook accounts. The toolbar's edit
 * item opens EditProfileFragment on top of it.
 */
public class ProfileFragment extends Fragment {

    private TextView emailView;
    private TextView googleNameView;
    private TextView facebookNameView;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        emailView = rootView.findViewById(R.id.emailTextView);
        googleNameView = rootView.findViewById(R.id.googleNameTextView);
        facebookNameView = rootView.findViewById(R.id.facebookNameTextView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be ProfileActivity, and its editMenuItem must already
        // exist when this view is created.
        ProfileActivity activity = (ProfileActivity) getActivity();
        activity.editMenuItem.setOnMenuItemClickListener(menuItem -> {
            activity.replaceFragment(EditProfileFragment.newInstance(), true, 0, 0, 0, 0);
            return true;
        });

        AuthManager appServices = MainApp.getInstance().getAppServices();
        emailView.setText(getEmail(appServices.findProviderInfo("firebase")));
        googleNameView.setText(getName(appServices.findProviderInfo("google.com")));
        facebookNameView.setText(getName(appServices.findProviderInfo("facebook.com")));
    }

    private String getEmail(UserInfo userInfo) {
        // Falls back to not_specified when the provider entry is absent or has no email, so a
        // missing value reads as not specified.
        return userInfo != null && userInfo.getEmail() != null ? userInfo.getEmail() : getString(R.string.not_specified);
    }

    private String getName(UserInfo userInfo) {
        // Same fallback as getEmail, applied to the provider's display name.
        return userInfo != null && userInfo.getDisplayName() != null ? userInfo.getDisplayName() : getString(R.string.not_specified);
    }
}
