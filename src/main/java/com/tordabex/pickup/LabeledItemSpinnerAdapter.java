/*
 * Adapts an array of SpinnerItem to a spinner, using one layout for the closed view and a
 * single-choice layout for the dropdown. Both views are built by ArrayAdapter and then get their
 * text color from SettingsHelper, keyed by the item's value with black passed as the default.
 * indexOfValue maps a value back to a position.
 */
package com.tordabex.pickup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.widgets.SpinnerItem;

public class LabeledItemSpinnerAdapter extends ArrayAdapter<SpinnerItem> {
    private SpinnerItem[] labeledItems;

    public LabeledItemSpinnerAdapter(Context context, SpinnerItem[] items) {
        super(context, R.layout.my_simple_spinner_item, items);
        setDropDownViewResource(R.layout.my_select_dialog_singlechoice);
        labeledItems = items;
    }

    private View bindLabel(int position, View convertView) {
        SpinnerItem lbl = labeledItems[position];
        TextView tv = convertView.findViewById(android.R.id.text1);
        tv.setTextColor(SettingsHelper.getColor(lbl.getValue(), Color.BLACK));
        return convertView;
    }

    @Override
    public int getCount() {
        // A null array yields an empty spinner instead of a failure.
        return (labeledItems != null) ? labeledItems.length : 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        convertView = super.getDropDownView(position, convertView, parent);
        return bindLabel(position, convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        return bindLabel(position, convertView);
    }

    /**
     * Scans every item without stopping, so with duplicates the last match wins: values a, b, a
     * give 2 for a. No match gives -1.
     */
    public int indexOfValue(String value) {
        int res = -1;
        for (int idx = 0; idx < labeledItems.length; ++idx) {
            if (labeledItems[idx].getValue().equals(value)) {
                res = idx;
            }
        }

        return res;
    }
}
