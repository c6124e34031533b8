package com.tordabex.ui;

// Implemented by fragments that can be loaded by Loaders
public interface ScreenView {

    void showProgress();

    void hideProgress();

    boolean isActive();

    void hideEmptyView();

    void showEmptyView();

    /**
     * Takes literal text, while BaseFragment.showToast takes a string resource.
     */
    void showToast2(String text);

    void showSnackbar(String text);
}
