/*
 * Holds what screen loaders share: the ScreenView to update, a loading flag, the running AsyncTask
 * and a selected id starting at -1. Subclasses supply refresh and load.
 */
package com.tordabex.ui;

import android.os.AsyncTask;

import com.tordabex.connection.RequestParams;
import com.tordabex.connection.ApiResponse;

public abstract class BaseLoader {

    protected ScreenView view;
    protected boolean loading;
    protected AsyncTask<RequestParams, Void, ApiResponse> task;
    public int selectedId = -1;

    public BaseLoader(ScreenView view) {
        this.view = view;
    }

    public void cancelTask() {
        if (task != null) {
            task.cancel(true);
        }
    }

    public abstract void refresh();

    public abstract void load();
}
