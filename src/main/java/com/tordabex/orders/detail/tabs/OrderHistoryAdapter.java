/*
 * Binds a JSON array of order history entries to RecyclerView rows, one row per array element.
 * Each holder looks up its views once and remembers the status text's original colours.
 * onBindViewHolder then fills status, date, notify flag and comment from the entry's keys, leaving
 * a field blank when its key is absent. The array is held as given, so getItemCount follows its
 * current length.
 */
package com.tordabex.orders.detail.tabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.HistoryViewHolder> {
	JSONArray history;
	Context context;

	public OrderHistoryAdapter(Context context, JSONArray history){
		this.context = context;
		this.history = history;
	}

	@Override
	public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.order_history_item, parent, false);
		return new HistoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(HistoryViewHolder holder, int position) {
		// optJSONObject gives null for an index that does not hold a JSON object, and such a row
		// is returned from without binding.
		JSONObject currentObject = history.optJSONObject(position);

		if(currentObject == null) return;

		Resources resources = context.getResources();

		// Holders are recycled, so every field and the status colour are reset before filling.
		// Without this, a row with no status or comment would show the previous entry's text or
		// colour. If a getter throws, the fields not yet reached stay blank.
		try {
			holder.statusView.setVisibility(View.VISIBLE);
			holder.notifyView.setVisibility(View.VISIBLE);
			holder.statusText.setText("");
			holder.statusText.setTextColor(holder.defaultStatusColors);
			holder.dateText.setText("");
			holder.notifyText.setText("");
			holder.commentText.setText("");

			if(currentObject.has("status")) {
				holder.statusText.setText(StringUtils.fromHtml(currentObject.getString("status")));
				if(currentObject.has("order_status_id")) {
					// A colour of 0 means no colour is configured for that status, and the text
					// colour is then left at its default.
					int color = SettingsHelper.getColor(currentObject.getString("order_status_id"), 0);
					if (color != 0) {
						holder.statusText.setTextColor(color);
					}
				}
			}

			if(currentObject.has("date_added")) {
				holder.dateText.setText(DateUtils.formatDate(currentObject.getString("date_added")));
			}

			// Only a notify value of 1 reads as yes; any other integer reads as no. A non-integer
			// value throws, is logged, and leaves the comment blank.
			if(currentObject.has("notify")) {
				holder.notifyText.setText(currentObject.getInt("notify") == 1
						? resources.getString(R.string.str_yes) : resources.getString(R.string.str_no));
			}

			if(currentObject.has("comment")) {
				holder.commentText.setText(StringUtils.fromHtml(currentObject.getString("comment")));
			}
		} catch (JSONException e) {
			Timber.e(e);
		}
	}


	@Override
	public int getItemCount() {
		return history.length();
	}

	public class HistoryViewHolder extends RecyclerView.ViewHolder {
		LinearLayout notifyView;
		LinearLayout statusView;
		TextView commentText;
		TextView statusText;
		TextView dateText;
		TextView notifyText;
		ColorStateList defaultStatusColors;

		public HistoryViewHolder(View itemView) {
			super(itemView);

			// Find all needed views
			notifyView = (LinearLayout) itemView.findViewById(R.id.notify_view);
			statusView = (LinearLayout) itemView.findViewById(R.id.status_view);

			TextView commentTitle = (TextView)itemView.findViewById(R.id.comment_title);
			commentText = (TextView) itemView.findViewById(R.id.comment_value);

			statusText = (TextView) itemView.findViewById(R.id.status_value);
			// Captured before any bind changes the colour, so the reset in onBindViewHolder can
			// restore the layout's own colour.
			defaultStatusColors = statusText.getTextColors();
			dateText = (TextView) itemView.findViewById(R.id.date_added_value);

			notifyText = (TextView) itemView.findViewById(R.id.notify_value);
		}

	}
}
