/*
 * Shows a full-width dialog telling the user that a connector lacks notification support, with
 * Cancel and Update buttons. onCreateView inflates the layout, and onViewCreated then fills in the
 * message and wires both buttons. Cancel closes the dialog itself. Update is only forwarded to the
 * listener given through setListener, and that listener decides whether the dialog closes.
 */
package com.tordabex.connection.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;

public class ConnectorNotSupportedDialog extends DialogFragment {

    /**
     * Null until setListener is called. Nothing stores it with the fragment state, so when no
     * listener is set an Update tap does nothing.
     */
    private UpdateListener listener;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_connector_not_support_fcm, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        //noinspection ConstantConditions
        final Window window = getDialog().getWindow();
        // Runs in onStart, once the dialog window exists, and stretches the window to the full
        // screen width while the height still follows the content.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void setupViews(View parent) {
        final TextView messageDialog = parent.findViewById(R.id.messageDialog);
        messageDialog.setText(getString(R.string.detected_connector_which_not_supported_notifications_please_update_mobile_assistant_connector));

        parent.findViewById(R.id.cancelButton).setOnClickListener(this::onCancelClicked);
        parent.findViewById(R.id.updateButton).setOnClickListener(this::onUpdateClicked);
    }

    private void onCancelClicked(View v) {
        // dismissAllowingStateLoss lets the tap close the dialog even after the activity state has
        // been saved, where a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    private void onUpdateClicked(View v) {
        if (listener != null) {
            listener.onUpdate(this);
        }
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public interface UpdateListener {
        void onUpdate(ConnectorNotSupportedDialog dialog);
    }
}
