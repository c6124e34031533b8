package com.tordabex.connection;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the status colour list: each status ("code", "name", "color" as #RRGGBB) is a TextView
 * showing its name in its colour. The row layout is a TextView.
 */
public class StatusAdapter extends ArrayAdapter<ContentValues> {

    public StatusAdapter(Context context, int resource, List<ContentValues> statuses) {
        super(context, resource, statuses);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        ContentValues status = getItem(position);
        row.setText(status.getAsString("name"));
        int color = Color.BLACK;
        try {
            color = Color.parseColor(status.getAsString("color"));
        } catch (IllegalArgumentException | NullPointerException e) {
            // an unreadable colour shows black
        }
        row.setTextColor(color);
        return row;
    }
}
