/*
 * Fills a RecyclerView with tracking entries read from a JSONArray, one row per element, showing a
 * track number, weight, title and formatted date. Each field is looked up under one or two keys
 * and blanked when missing. Each row has a click listener that passes the tapped view and its
 * adapter position to TrackingFragment.showTrackingPopup, which can read the entry back through
 * getItem.
 */
package com.tordabex.orders.detail.tabs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.orders.tracking.TrackingFragment;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.StringUtils;

import com.tordabex.utils.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    Context context;
    /**
     * The array is held as given, so the row count and bound values follow whatever it contains
     * when the RecyclerView asks.
     */
    JSONArray items;
    TrackingFragment listener;

    public TrackListAdapter(Context context, JSONArray items, TrackingFragment listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // optJSONObject gives null for a position outside the array or for a non-object element;
        // such a row keeps whatever its recycled views already held.
        JSONObject item = items.optJSONObject(position);

        if(item == null)
            return;

        context.getResources();

        // Any JSONException from getString ends binding for this row and is only logged, so fields
        // after the failing one keep their earlier text.
        try {
            // Two key spellings are accepted, and "track_number" wins over "tracking_number". If
            // neither key exists, the view is cleared.
            String number = null;
            if(item.has("track_number"))
                number = item.getString("track_number");
            else if(item.has("tracking_number"))
                number = item.getString("tracking_number");

            if(number != null)
                holder.trackNumberValue.setText(number);
            else
                holder.trackNumberValue.setText("");

            // Made visible on each completed bind, whether or not a weight is present.
            holder.weightLayout.setVisibility(View.VISIBLE);
            String weight = null;

            if(item.has("weight"))
                weight = item.getString("weight");

            if(weight != null)
                holder.weightValue.setText(weight);
            else
                holder.weightValue.setText("");

            String title = null;

            // "title" wins over "carrier_name". The chosen value goes through
            // StringUtils.fromHtml before display.
            if(item.has("title"))
                title = item.getString("title");
            else if(item.has("carrier_name"))
                title = item.getString("carrier_name");

            if(title != null)
                holder.titleValue.setText(StringUtils.fromHtml(title));
            else
                holder.titleValue.setText("");

            // As with the other fields, "date_add" wins over "created_at", and the chosen string
            // is shown after DateUtils.formatDate.
            String createdAt = null;

            if(item.has("date_add"))
                createdAt = item.getString("date_add");
            else if(item.has("created_at"))
                createdAt = item.getString("created_at");


            if(createdAt != null)
                holder.createdAtValue.setText(DateUtils.formatDate(createdAt));
            else
                holder.createdAtValue.setText("");
        } catch (JSONException e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Returns null for an out-of-range position or a non-object entry rather than throwing.
     */
    public JSONObject getItem(int position) {
        return items.optJSONObject(position);
    }

    @Override
    public int getItemCount() {
        // Read from the array on each call, so a changed array shows up once the RecyclerView is
        // notified.
        return items.length();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so layout params come from it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false);
        // Each new holder gets its own listener that forwards clicks to the fragment.
        return new TrackViewHolder(itemView, new TrackViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                listener.showTrackingPopup(view, position);
            }
        });
    }

    /**
     * Caches a row's text views and weight layout once per inflated view and relays whole-row
     * clicks to its listener.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView trackNumberValue;
        TextView weightValue;
        TextView titleValue;
        TextView createdAtValue;
        RelativeLayout weightLayout;
        public OnItemClickListener listener;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        public TrackViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            weightLayout = (RelativeLayout)itemView.findViewById(R.id.weight_view);
            TextView trackNumberTitle = (TextView)itemView.findViewById(R.id.track_number_title);
            trackNumberValue = (TextView)itemView.findViewById(R.id.track_number_value);

            weightValue = (TextView)itemView.findViewById(R.id.weight_value);
            TextView titleTitle = (TextView)itemView.findViewById(R.id.title_title);
            titleValue = (TextView)itemView.findViewById(R.id.title_value);
            createdAtValue = (TextView)itemView.findViewById(R.id.created_at_value);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's item is removed
            // or pending a layout pass, and that value is passed on unchanged.
            listener.onItemClick(view, getAdapterPosition());
        }
    }

}
