/*
 * Provides a base spinner adapter whose rows use the platform dropdown item layout. Subclasses
 * supply each row's label through getItemLabel and the highlighted position through
 * getSelectedIndex. Both the closed view and each dropdown row get black text from getItemLabel.
 * Dropdown rows also get a highlight background when their position equals getSelectedIndex, and a
 * transparent one otherwise.
 */
package com.tordabex.pickup;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;

import java.util.List;

public abstract class BaseDropDownAdapter<T> extends ArrayAdapter<T> {
    public BaseDropDownAdapter(List<T> lst) {
        // The application instance serves as the context, so the adapter keeps no activity
        // reference.
        super(MainApp.getInstance(), android.R.layout.simple_spinner_dropdown_item, lst);
    }

    protected abstract int getSelectedIndex();
    protected abstract String getItemLabel(int position);

    private void bindDropDownText(int position, @NonNull View view) {
        TextView tv = view.findViewById(android.R.id.text1);
        tv.setText(getItemLabel(position));
        tv.setTextColor(ContextCompat.getColor(MainApp.getInstance(), android.R.color.black));
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);

        bindDropDownText(position, view);

        // Rows are recycled, so the transparent branch is needed to clear a highlight left on a
        // reused view by a previously selected position.
        int proper_color_for_idx = (position == getSelectedIndex())
                ? R.color.selected_item
                : R.color.transparent;

        view.findViewById(android.R.id.text1).setBackgroundColor(
                ContextCompat.getColor(MainApp.getInstance(),
                proper_color_for_idx));

        return view;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        bindDropDownText(position, view);

        return view;
    }
}
