/*
 * Shows a dialog saying a new connector was found, and offers to install the new app or open its
 * documentation. onCreateView inflates the layout and keeps the title, the message and three
 * buttons in fields. onViewCreated runs after it, fills the texts with the app name and attaches
 * the click handlers, so those fields are always set before they are used. Install and
 * documentation taps become a DialogAction passed to the ActionListener, while Cancel cancels the
 * dialog directly.
 */
package com.tordabex.connection.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;

public class NewConnectorDialog extends DialogFragment {

    private View rootView;
    private TextView titleText;
    private TextView messageText;

    private Button cancelButton;
    private Button installButton;
    private Button documentationButton;

    /**
     * Set through setListener. If it is still null when the click handlers are attached, it is
     * taken from the host activity when that activity implements ActionListener. It may stay null,
     * and then the two action buttons do nothing.
     */
    private ActionListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
        // The content view comes from onCreateView and is attached by DialogFragment.
        return super.onCreateDialog(savedInstanceState);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillTexts();
        setupClickListeners();
    }

    private void fillTexts() {
        String appName = getString(R.string.app_name);
        // Both strings take the app name as their format argument, so the title and message follow
        // R.string.app_name.
        titleText.setText(getString(R.string.install_mobile_assistant_v2, appName));
        messageText.setText(getString(R.string.found_new_connector_message, appName));
    }

    private void setupClickListeners() {
        // Only the documentation and install buttons reach the listener. The dialog stays open
        // until the listener dismisses it. A dialog recreated after rotation reports to its activity.
        if (listener == null && getActivity() instanceof ActionListener) {
            listener = (ActionListener) getActivity();
        }
        documentationButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAction(this, DialogAction.GO_TO_DOCUMENTATION);
            }
        });
        installButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAction(this, DialogAction.INSTALL_NEW_APP);
            }
        });
        // This calls cancel rather than dismiss, so any cancel listener on the dialog is notified
        // before it closes.
        cancelButton.setOnClickListener(v -> getDialog().cancel());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are looked up once here and cached, because fillTexts and setupClickListeners
        // read these fields later in onViewCreated.
        rootView = inflater.inflate(R.layout.dialog_fragment_new_connector_detected, container, false);
        titleText = rootView.findViewById(R.id.title);
        messageText = rootView.findViewById(R.id.dialogMessage);

        cancelButton = rootView.findViewById(R.id.cancelBtn);
        installButton = rootView.findViewById(R.id.installNewMobileAssistantBtn);
        documentationButton = rootView.findViewById(R.id.gotToDocumentationBtn);

        return rootView;
    }

    public enum DialogAction {
        INSTALL_NEW_APP,
        GO_TO_DOCUMENTATION
    }

    public interface ActionListener {
        /**
         * The dialog itself is passed so the listener can dismiss it after handling the action.
         */
        void onAction(DialogFragment dialog, DialogAction action);
    }
}
