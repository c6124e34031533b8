/*
 * Static helpers for form fields: one switches an EditText between masked and plain text while
 * swapping the eye icon, and the other shows or hides an error TextView and replays a blink
 * animation on it.
 */
package com.tordabex.error;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;

public final class ViewUtils {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void togglePasswordVisibility(EditText editText, ImageView visibilityImage) {
        // The selection end is read before the input type changes and set back at the end, so the
        // cursor stays where it was after the switch.
        int cursorPosition = editText.getSelectionEnd();

        // Only the exact plain-text type counts as visible; any other type, including one that
        // carries extra flags, goes to the else branch and becomes plain text.
        if (editText.getInputType() == InputType.TYPE_CLASS_TEXT) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Resetting the default typeface keeps the masked text in the same face as the plain
            // text.
            editText.setTypeface(Typeface.DEFAULT);
            visibilityImage.setImageResource(R.drawable.ic_eye);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            visibilityImage.setImageResource(R.drawable.ic_eye_off);
        }

        editText.setSelection(cursorPosition);
    }

    public static void showError(String errorText, TextView textView) {
        // A null text hides the view with GONE, so it takes no space. Any non-null text, even an
        // empty one, shows the view and replays the blink.
        textView.setVisibility(errorText != null ? View.VISIBLE : View.GONE);

        if (errorText != null) {
            textView.setText(errorText);
            textView.startAnimation(AnimationUtils
                    .loadAnimation(textView.getContext(), R.anim.anim_error_blink));
        }
    }
}
