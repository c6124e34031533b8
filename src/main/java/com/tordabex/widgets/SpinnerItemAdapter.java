package com.tordabex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner of store groups and their shops: groups are shown in bold, shops indented below them.
 * The row layout is a TextView, or holds one with the id android.R.id.text1.
 */
public class SpinnerItemAdapter extends ArrayAdapter<SpinnerItem> {

    private static final int SHOP_INDENT_DP = 16;

    public SpinnerItemAdapter(Context context, int resource, SpinnerItem[] items) {
        super(context, resource, android.R.id.text1, items);
        setDropDownViewResource(resource);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    private View bind(int position, View row) {
        SpinnerItem item = getItem(position);
        TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(android.R.id.text1);
        if (item != null && text != null) {
            // The layout's own left padding is kept in the tag, so a recycled row is not indented twice.
            if (!(text.getTag() instanceof Integer)) {
                text.setTag(text.getPaddingLeft());
            }
            boolean shop = item.isShop();
            int indent = shop ? (int) (SHOP_INDENT_DP * row.getResources().getDisplayMetrics().density) : 0;
            text.setPadding((Integer) text.getTag() + indent, text.getPaddingTop(), text.getPaddingRight(), text.getPaddingBottom());
            text.setTypeface(null, shop ? Typeface.NORMAL : Typeface.BOLD);
        }
        return row;
    }
}
