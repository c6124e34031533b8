/*
 * Shows the outcome of a connection test as a list of result rows. Each row is a ContentValues
 * with a title, an optional description, a success flag and a type that selects how its value is
 * worded. The caller sets results and the two flags before showing the dialog, and
 * onSaveInstanceState and onCreate carry them across recreation. Optional buttons log an analytics
 * event and open installation or upgrade help pages, and permission rows open the app's system
 * settings when tapped.
 */
package com.tordabex.connection.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class TestResultDialog extends DialogFragment {

    /**
     * The rows to display; a null list yields an empty list through ResultAdapter.getCount.
     */
    public List<ContentValues> results;
    /**
     * Adds the upgrade-help button, but only while hideButtons is false.
     */
    public boolean showUpgrade = false;
    public boolean hideButtons = false;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Restores values only on recreation; on first creation the values set by the caller are
        // kept.
        if (savedInstanceState != null) {
            results = savedInstanceState.getParcelableArrayList("results");
            showUpgrade = savedInstanceState.getBoolean("showUpgrade", false);
            hideButtons = savedInstanceState.getBoolean("hideButtons", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putParcelableArrayList needs an ArrayList, so the list is copied; a null list is stored
        // as null and restored as null.
        outState.putParcelableArrayList("results", (results == null) ? null : new ArrayList<ContentValues>(results));
        outState.putBoolean("showUpgrade", showUpgrade);
        outState.putBoolean("hideButtons", hideButtons);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = View.inflate(context, R.layout.test_connection_result, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view)
                .setTitle(context.getString(R.string.test_dialog_title));

        ListView resultsList = (ListView) view.findViewById(R.id.lvResult);
        ResultAdapter adapter = new ResultAdapter(context, R.layout.test_connection_result_item, results);
        resultsList.setAdapter(adapter);

        // Hiding buttons removes both help links, whatever showUpgrade says.
        if (!hideButtons) {
            builder.setNegativeButton(R.string.view_installation_instructions_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Tracking is wrapped so an analytics error never stops the help page from
                    // opening.
                    try {
                        Tracker tracker = MainApp.getInstance().getTracker();
                        HitBuilders.EventBuilder hb = new HitBuilders.EventBuilder();
                        tracker.send(hb.setCategory("Tap button").setAction("Installation instructions").build());
                    } catch (Exception e) {
                        // analytics failures are ignored
                    }
                    Uri webLink = Uri.parse(MainApp.installHelpUrl);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webLink);
                    context.startActivity(webIntent);
                }
            });

            if (showUpgrade) {
                builder.setPositiveButton(R.string.str_how_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Tracker tracker = MainApp.getInstance().getTracker();
                            HitBuilders.EventBuilder hb = new HitBuilders.EventBuilder();
                            tracker.send(hb.setCategory("Tap button").setAction("How to upgrade").build());
                        } catch (Exception e) {
                            // analytics failures are ignored
                        }
                        Uri webLink = Uri.parse(MainApp.updateHelpUrl);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webLink);
                        context.startActivity(webIntent);
                    }
                });
            }
        }

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Binds each result row through a view holder, so recycled rows skip the findViewById lookups.
     */
    public class ResultAdapter extends ArrayAdapter<ContentValues> {

        private Context context;
        private int layoutId;
        private List<ContentValues> items;

        ResultAdapter(Context context, int layoutId, List<ContentValues> items) {
            super(context, layoutId, items);
            this.context = context;
            this.layoutId = layoutId;
            this.items = items;
        }

        @Override
        public int getCount() {
            // Guards against a null results list, which renders as an empty list.
            return (items == null)? 0 : items.size();
        }

        /**
         * Every row must carry success and type, because both are unboxed to primitives; title is
         * always set, and the description only when present.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            final ResultViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutId, null);
                holder = new ResultViewHolder();

                holder.title = (TextView) view.findViewById(R.id.result_title);
                holder.value = (TextView) view.findViewById(R.id.result_value);
                holder.description = (TextView) view.findViewById(R.id.result_description);

                view.setTag(holder);
            } else {
                holder = (ResultViewHolder) view.getTag();
            }
            ContentValues values = getItem(position);
            holder.title.setText(values.getAsString("title"));
            // Rows with auto_link have their HTML parsed and then every recognised link pattern
            // made clickable, while other rows get plain HTML rendering. The description view is
            // hidden when a row has none, because a recycled row may still show an old
            // description.
            if (values.containsKey("description")) {
                if (values.containsKey("auto_link")) {
                    // The flag-taking fromHtml exists only from API 24; older devices use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.description.setText(Html.fromHtml(values.getAsString("description"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        holder.description.setText(Html.fromHtml(values.getAsString("description")));
                    }
                    Linkify.addLinks(holder.description, Linkify.ALL);
                    holder.description.setLinksClickable(true);
                } else {
                    holder.description.setText(Html.fromHtml(values.getAsString("description")));
                }
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }
            boolean result = values.getAsBoolean("success");
            // Clears any listener left by a recycled type 11 row before deciding whether this row
            // needs one.
            view.setOnClickListener(null);
            // Type 11 reads allowed or not allowed, type 22 success or fail, and any other type
            // yes or no.
            switch (values.getAsInteger("type")) {
                // permission check: tapping opens the app's system settings
                case 11: {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:com.PelvaVel.MobileAssistant"));
                            startActivity(intent);
                        }
                    });
                    holder.value.setText((result) ? R.string.str_allowed : R.string.str_not_allowed);
                    break;
                }
                case 22: {
                    holder.value.setText((result) ? R.string.str_succes : R.string.str_fail);
                    break;
                }
                default: {
                    holder.value.setText((result) ? R.string.str_yes : R.string.str_no);
                }
            }
            // The value colour follows only the success flag, whatever the type.
            holder.value.setTextColor(ContextCompat.getColor(context, (result) ? R.color.succes : R.color.fail));
            return view;
        }

        /**
         * Only type 11 rows are enabled, so the other rows do not act as clickable list items.
         */
        @Override
        public boolean isEnabled(int position) {
            return items.get(position).getAsInteger("type") == 11;
        }

        @Override
        public ContentValues getItem(int position) {
            return items.get(position);
        }

        private class ResultViewHolder {
            private TextView title;
            private TextView value;
            private TextView description;
        }
    }
}
