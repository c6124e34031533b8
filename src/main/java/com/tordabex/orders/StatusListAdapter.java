/*
 * Fills a multi-choice list with StatusModel entries. Each row shows the status name, coloured
 * from the connection's colour map by status code, and the ListView's checked state is set from
 * the model's selected flag each time a row is built. Rows are recycled through a ViewHolder kept
 * in the view tag.
 */
package com.tordabex.orders;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.connection.Connection;
import com.tordabex.utils.SettingsHelper;

import java.util.ArrayList;

public class StatusListAdapter extends ArrayAdapter<StatusModel> {
    ArrayList<StatusModel> statuses;
    Context context;
    /**
     * Passed to SettingsHelper.parseColorMap so colours are looked up for this connection.
     */
    private Connection connection;

    public StatusListAdapter(Context context, int res, ArrayList<StatusModel> statuses, Connection connection) {
        super(context, res, statuses);
        this.statuses = statuses;
        this.context = context;
        this.connection = connection;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {

        ViewHolder holder;
        View view = v;
        // Only new views get a holder; a recycled view reuses the one in its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.my_select_dialog_multichoice, null);
            holder = new ViewHolder();
            holder.label = (CheckedTextView) view.findViewById(android.R.id.text1);

            view.setTag(holder);
        } else
            holder = (ViewHolder)view.getTag();

        StatusModel status = statuses.get(pos);
        // The parent must be a ListView. The check state is copied from the model on every bind,
        // so a toggle must also update StatusModel or it is lost when the list scrolls.
        boolean selected = status.isSelected();
        ((ListView) parent).setItemChecked(pos, selected);

        int color = SettingsHelper.parseColorMap(status.code, Color.BLACK, connection);
        holder.label.setTextColor(color);
        holder.label.setText(status.getName());

        return view;

    }

    private class ViewHolder {
        CheckedTextView label;
    }
}
