package com.tordabex.profile;

import android.app.Activity;
import android.content.Context;

/**
 * What the profile presenters need from a screen hosted by ProfileActivity. Fragments supply
 * getContext and getActivity themselves.
 */
public interface ProfileActivityContract {

    Context getContext();

    Activity getActivity();

    void showMessage(String message);
}
