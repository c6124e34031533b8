/*
 * Shows the sort options for one screen as list rows, each with an ascending and a descending
 * button. The chosen option and direction are stored through PreferenceController under a tag, and
 * getView reads that stored value to decide which button looks selected. A tap updates the
 * SortItem, saves it, clears the direction flag on the other items, tells the presenter through
 * onSortChanged and redraws the list so the highlight follows.
 */
package com.tordabex.sorting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.ui.base.BasePresenter;

import java.util.ArrayList;

public class OrderSortAdapter extends ArrayAdapter<SortItem> {

    private BasePresenter sortListener;
    private int layoutResId;
    private BaseFragment tagProvider;
    /**
     * Preference key for the saved sort, taken from tagForPreferences when it is given and
     * otherwise from the fragment's own tag.
     */
    private String tag;
    /**
     * A separate list holding the same SortItem objects that were passed to super; getItem and
     * deselectOthers read this copy, while the item count still comes from ArrayAdapter.
     */
    private ArrayList<SortItem> items;
    private PreferenceController preferences;

    public OrderSortAdapter(Context context, int resource, ArrayList<SortItem> sortItems, BaseFragment tag, String tagForPreferences, BasePresenter listener) {
        super(context, resource, sortItems);
        this.sortListener = listener;
        this.layoutResId = resource;
        this.tagProvider = tag;
        if (tagForPreferences != null)
            this.tag = tagForPreferences;
        else
            this.tag = this.tagProvider.getTag();
        items = new ArrayList<>();
        items.addAll(sortItems);
        preferences = new PreferenceController(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every branch below sets the state and image of both buttons and
        // rebinds the click listeners each time; otherwise a reused row would keep another item's
        // highlight or handler.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);

        final SortItem item = getItem(position);
        if (item != null) {
            // Highlight the saved sort direction only on the item that is currently stored for this tag
            SortItem selectedSort = preferences.loadSorting(tag);
            if (selectedSort != null && item.getItemId().equals(selectedSort.getItemId())) {
                // A true flag means ascending, so the up button is highlighted; false highlights
                // the down button.
                if (selectedSort.isSelected()) {
                    convertView.findViewById(R.id.sort_asc).setSelected(true);
                    ((ImageView) convertView.findViewById(R.id.sort_asc)).setImageResource(R.drawable.ic_action_order_asc_selected);
                    convertView.findViewById(R.id.sort_desc).setSelected(false);
                    ((ImageView) convertView.findViewById(R.id.sort_desc)).setImageResource(R.drawable.ic_action_order_desc);
                } else {
                    convertView.findViewById(R.id.sort_asc).setSelected(false);
                    ((ImageView) convertView.findViewById(R.id.sort_asc)).setImageResource(R.drawable.ic_action_order_asc);
                    convertView.findViewById(R.id.sort_desc).setSelected(true);
                    ((ImageView) convertView.findViewById(R.id.sort_desc)).setImageResource(R.drawable.ic_action_order_desc_selected);
                }
            } else {
                convertView.findViewById(R.id.sort_asc).setSelected(false);
                ((ImageView) convertView.findViewById(R.id.sort_asc)).setImageResource(R.drawable.ic_action_order_asc);
                convertView.findViewById(R.id.sort_desc).setSelected(false);
                ((ImageView) convertView.findViewById(R.id.sort_desc)).setImageResource(R.drawable.ic_action_order_desc);
            }

            ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());

            convertView.findViewById(R.id.sort_asc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving before notifyDataSetChanged matters because getView reloads the
                    // stored sort to draw highlights, and the listener receives the item already
                    // carrying its new direction.
                    item.setSelected(true);
                    preferences.saveSorting(tag, item);
                    deselectOthers(position);
                    sortListener.onSortChanged(item);
                    notifyDataSetChanged();
                }
            });
            convertView.findViewById(R.id.sort_desc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setSelected(false);
                    preferences.saveSorting(tag, item);
                    deselectOthers(position);
                    sortListener.onSortChanged(item);
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }

    @Override
    public SortItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Resets the flag on every item except the tapped one; the row highlight itself comes from
     * preferences, not from these flags.
     */
    private void deselectOthers(int exceptPosition) {
        for (int i = 0; i < items.size(); i++) {
            if (i != exceptPosition) {
                items.get(i).deselect();
            }
        }
    }
}
