// Stand-in for the caladbolg colour picker (com.caladbolg, served by no registry here): a dialog
// (layout caladbolg_color_picker) with a preview, the colour as AARRGGBB and a bar per channel.
// OK hands the colour (rgb, alpha) and the caller's id to the target fragment, or else to the
// activity, when it is a ColorPickerCallback; Cancel and Back call its onCancel().
package com.caladbolg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.PelvaVel.MobileAssistant.R;

public class Caladbolg extends DialogFragment {

    public interface ColorPickerCallback {
        void onPickColor(int rgb, int alpha, int id);

        void onCancel();
    }

    private SeekBar[] bars;
    private View preview;
    private EditText hex;
    private boolean updating;

    public static Caladbolg getInstance(int color) {
        return getInstance(null, color, 0);
    }

    public static Caladbolg getInstance(Fragment target, int color, int id) {
        Caladbolg picker = new Caladbolg();
        Bundle args = new Bundle();
        args.putInt("color", color);
        args.putInt("id", id);
        picker.setArguments(args);
        if (target != null) {
            picker.setTargetFragment(target, id);
        }
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.caladbolg_color_picker, null);
        preview = view.findViewById(R.id.caladbolg_preview);
        hex = (EditText) view.findViewById(R.id.caladbolg_hex);
        bars = new SeekBar[]{(SeekBar) view.findViewById(R.id.caladbolg_alpha), (SeekBar) view.findViewById(R.id.caladbolg_red),
                (SeekBar) view.findViewById(R.id.caladbolg_green), (SeekBar) view.findViewById(R.id.caladbolg_blue)};
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!updating) {
                    show(color(), true);
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        for (SeekBar bar : bars) {
            bar.setOnSeekBarChangeListener(barListener);
        }
        hex.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                if (!updating && text.length() == 8) {
                    try {
                        show((int) Long.parseLong(text.toString(), 16), false);
                    } catch (NumberFormatException ignored) {
                        // not a colour yet
                    }
                }
            }
        });
        show(savedInstanceState != null ? savedInstanceState.getInt("color") : getArguments().getInt("color"), true);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ColorPickerCallback callback = callback();
                    if (callback != null) {
                        callback.onPickColor(color() & 0xFFFFFF, Color.alpha(color()), getArguments().getInt("id"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel(dialog))
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("color", color());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ColorPickerCallback callback = callback();
        if (callback != null) {
            callback.onCancel();
        }
    }

    private ColorPickerCallback callback() {
        if (getTargetFragment() instanceof ColorPickerCallback) {
            return (ColorPickerCallback) getTargetFragment();
        }
        return getActivity() instanceof ColorPickerCallback ? (ColorPickerCallback) getActivity() : null;
    }

    private int color() {
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
    }

    private void show(int color, boolean withHex) {
        updating = true;
        bars[0].setProgress(Color.alpha(color));
        bars[1].setProgress(Color.red(color));
        bars[2].setProgress(Color.green(color));
        bars[3].setProgress(Color.blue(color));
        if (withHex) {
            hex.setText(String.format("%08X", color));
        }
        preview.setBackgroundColor(color);
        updating = false;
    }
}
