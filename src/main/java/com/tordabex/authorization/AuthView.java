package com.tordabex.authorization;

import android.app.Activity;
import android.content.Context;

/**
 * What the sign-in presenters need from any screen: its context, its activity and a way to show
 * an error. Fragments supply getContext and getActivity themselves.
 */
public interface AuthView {

    Context getContext();

    Activity getActivity();

    void showError(String message);
}
