/*
 * Builds an AlertDialog around an email field and wires its send button in onStart, so each tap
 * runs sendResetEmail. sendResetEmail trims and checks the address and shows any problem in the
 * error view under the field. It then asks the app services to send the mail. On success it shows
 * a toast naming the address and dismisses the dialog; on failure it shows a mapped error message
 * and stays open.
 */
package com.tordabex.profile.reauthorisation.restore;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.error.ErrorMessages;
import com.tordabex.error.ViewUtils;

/**
 * Asks for the account's email and sends the password reset mail to it. The listener's resetState
 * runs when the dialog closes, sent or cancelled.
 */
public class RestorePasswordDialogFragment extends DialogFragment {

    private RestorePasswordListener listener;
    private EditText emailField;
    private TextView emailErrorView;

    public void setListener(RestorePasswordListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because the AlertDialog supplies the container once the view is
        // passed to setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_restore_password, null);
        emailField = dialogView.findViewById(R.id.emailEditText);
        emailErrorView = dialogView.findViewById(R.id.emailErrorTextView);
        // Both buttons get null listeners; the negative one just closes the dialog, which still
        // runs onDismiss.
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.restore_password)
                .setView(dialogView)
                .setPositiveButton(R.string.send_password_reset, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and getButton can return the button only after that, so
        // the listener is set after this call.
        super.onStart();
        // Set here rather than in the builder, so that a rejected address keeps the dialog open.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> sendResetEmail());
    }

    private void sendResetEmail() {
        // Trimmed so that spaces typed around the address neither fail the format check nor reach
        // the request.
        String email = emailField.getText().toString().trim();
        if (email.isEmpty()) {
            ViewUtils.showError(getString(R.string.email_is_empty), emailErrorView);
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ViewUtils.showError(getString(R.string.error_invalid_email_format), emailErrorView);
            return;
        }
        ViewUtils.showError(null, emailErrorView);
        MainApp.getInstance().getAppServices().sendPasswordResetEmail(email).addOnCompleteListener(task -> {
            // The result can come back after the dialog has gone; without a context the toast and
            // dismiss are skipped.
            if (getContext() == null) {
                return;
            }
            if (task.isSuccessful()) {
                Toast.makeText(getContext(), getString(R.string.password_reset_email_sent, email), Toast.LENGTH_LONG).show();
                // Dismissing also runs onDismiss, so the listener is told in the same way as after
                // a cancel.
                dismiss();
            } else {
                // ErrorMessages turns the task's exception into a string resource; the dialog
                // stays open for another try.
                Toast.makeText(getContext(), ErrorMessages.INSTANCE.getErrorStringRes(task.getException()), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.resetState();
        }
    }

    /**
     * Told when the dialog closes, so the screen below can enable its form again.
     */
    public interface RestorePasswordListener {
        void resetState();
    }
}
