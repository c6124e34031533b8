/*
 * Describes the sync dialog as its presenter sees it; dismiss and getContext match public
 * DialogFragment methods, so SyncDialogFragment inherits them.
 */
package com.tordabex.authorization.signin.dialog;

import android.content.Context;

public interface SyncDialogView {
    void onCancelRequested();

    void setSyncButtonLoading(boolean b);

    void showToast(String message);

    void setCancelButtonLoading(boolean b);

    void setProgressVisible(boolean b);

    int getMode();

    void setProgress(int i);

    void setButtonsEnabled(boolean b);

    void dismiss();

    Context getContext();
}
