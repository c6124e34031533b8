/*
 * Shows a non-cancelable dialog offering to sync a list of connections, and serves as the
 * SyncDialogView for a CloudSyncPresenter created in onCreate. Callers set the mode, connections
 * and listener before the buttons are used. The sync button hands the connections to the presenter
 * and the cancel button passes the mode. The presenter answers through the label, progress, enable
 * and toast methods, and dismissal and cancel requests reach the listener.
 */
package com.tordabex.authorization.signin.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.connection.Connection;

import java.util.List;

public class SyncDialogFragment extends DialogFragment implements SyncDialogView {

    private int mode;
    private Button cancelButton;
    private Button syncButton;
    private ProgressBar progressBar;
    private CloudSyncPresenter presenter;
    private View dialogView;
    private List<Connection> connections;
    private Listener listener;

    /**
     * The listener is not null-checked here, unlike in onDismiss, so setListener must have been
     * called before the presenter asks to cancel.
     */
    @Override
    public void onCancelRequested() {
        listener.onDialogCancelRequested(this);
    }

    @Override
    public void setSyncButtonLoading(boolean state) {
        // Only the label changes to signal work in progress; enabling is handled separately by
        // setButtonsEnabled.
        syncButton.setText(state ? R.string.sync_ellipsize : R.string.sync);

    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setCancelButtonLoading(boolean state) {
        cancelButton.setText(state ? R.string.cancel_ellipsis : R.string.cancel);
    }

    @Override
    public void setProgressVisible(boolean state) {
        // GONE rather than INVISIBLE, so a hidden bar takes no layout space.
        progressBar.setVisibility(state ? View.VISIBLE : View.GONE);

    }

    @Override
    public int getMode() {
        return mode;
    }

    /**
     * Keeps the reference that the sync button later hands to addConnections; if it is never set,
     * null is passed.
     */
    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }

    @Override
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets this fragment as its view, so its calls reach the widgets that
        // onCreateView stores.
        presenter = new CloudSyncPresenter(this);
    }


    @Override
    public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setView(dialogView)
                .show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout and its three widgets are kept in fields; the setters above rely on
        // these lookups having run first.
        dialogView = inflater.inflate(R.layout.dialog_ask_async_coonection_dialog, container, false);
        cancelButton = dialogView.findViewById(R.id.cancelBtn);
        syncButton = dialogView.findViewById(R.id.syncBtn);
        progressBar = dialogView.findViewById(R.id.progressBar);
        return dialogView;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onDialogDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancelButton.setOnClickListener((android.view.View v) -> {
            presenter.onActionSelected(mode);
        });
        // The list goes to the presenter as stored; nothing here checks whether it is empty.
        syncButton.setOnClickListener((android.view.View v) -> {
            presenter.addConnections(connections);
        });
    }

    /**
     * Callers should set the mode before showing the dialog; the cancel button and getMode read it
     * later.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
        syncButton.setEnabled(enabled);
    }

    public void setListener(Listener listener) {
        this.listener = listener;

    }

    public interface Listener {
        void onDialogDismissed();

        void onDialogCancelRequested(DialogFragment dialogView);
    }
}
