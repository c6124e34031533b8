/*
 * Base for fragments that a loader drives through ScreenView. It toggles the empty view and
 * progress widgets, reports whether the fragment is still usable, and shows toasts and snackbars.
 * Subclasses assign the protected widget fields. Each toggle checks for null, so a screen that
 * lacks one of these widgets still works. context and activity are set from the host activity both
 * in onAttach and in onCreate.
 */
package com.tordabex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public abstract class BaseFragment extends Fragment implements ScreenView {

    protected View view;
    protected TextView emptyView;

    protected Toolbar toolbar;

    protected LinearLayout progressContainer;
    protected SmoothProgressBar progressBar;

    public Context context;
    public Activity activity;

    @Override
    public void hideEmptyView() {
        if(emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showEmptyView() {
        if(emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows both the bar and its container, and either may be absent.
     */
    @Override
    public void showProgress() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * True only while the fragment is added and neither detached nor being removed. The toast
     * methods check it, so a result arriving after the fragment has left shows no toast.
     */
    @Override
    public boolean isActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * The host activity doubles as the context, so both fields point at the same object.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retained instance, the fragment object and its fields survive configuration
        // changes. Context and activity are taken from the host activity on each attach.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        context = getActivity();
        activity = getActivity();
    }

    /**
     * Takes a string resource id, while showToast2 takes plain text. Both do nothing when the
     * fragment is not active.
     */
    public void showToast(int text) {
        if (isActive()) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showToast2(String text) {
        if (isActive()) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the toasts, this does not check isActive. It needs the view field set, because
     * Snackbar.make finds its parent from that view.
     */
    @Override
    public void showSnackbar(String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }
}
