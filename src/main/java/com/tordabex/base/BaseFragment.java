/*
 * Fragment base that takes its host activity as both context and activity, and builds "info
 * cards": inflated card views with an optional title bar, one row per InfoItem, and an optional
 * expand/collapse toggle. The createInfoCard overloads all funnel into the seven-argument version.
 * That version calls createInfoRow for each item and then either expandCard or collapseCard, as
 * decided by isCardExpanded. The toggle listener calls toggleCard, which flips the card and saves
 * the new state in PreferenceController under the card id plus the current connection id. Phone
 * and email rows start a call or an email when clicked. The row listeners share the ignoreFocus
 * flag, so a long-press selection does not also fire the row's action. Card building depends on
 * context and activity, so it must run after onCreate.
 */
package com.tordabex.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.InfoItem;
import com.tordabex.MainApp;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

import timber.log.Timber;

public class BaseFragment extends Fragment {

    protected View view;
    /**
     * Set to the host activity in onCreate and null before that; every inflate below uses it.
     */
    public  Context context;
    /**
     * Same object as context; phone rows cast it to RequestPermissionPinCompatActivity when
     * clicked.
     */
    public  Activity activity;
    /**
     * Lookup name passed to SettingsHelper.getColor for "status_item" rows, with black as the
     * fallback.
     */
    protected String colorName;
    /**
     * Optional header; setHeaderVisible does nothing while it is null.
     */
    protected TextView headerView;
    /**
     * Set true by a long press so that the focus change it causes selects text instead of
     * performing a click; cleared by that focus change or by a phone or email click.
     */
    private boolean ignoreFocus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        activity = getActivity();
        // A cast failure here is logged instead of thrown, so onCreate still completes.
        try {
            final SmoothProgressBar progress = (SmoothProgressBar) activity.findViewById(R.id.progress_bar);
        } catch (ClassCastException cce){
            Timber.e(cce);
        }
    }

    protected void setHeaderVisible(boolean visible) {
        if (this.headerView == null) return;

        // GONE rather than INVISIBLE, so a hidden header takes no space in the layout.
        this.headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * True only while the fragment is added and is neither detached nor being removed; showToast
     * checks it before using getActivity.
     */
    public boolean isFragmentActive() {
        return this.isAdded() && !this.isDetached() && !this.isRemoving();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only forwards to the superclass; subclasses override this to act on results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // nothing to do
    }

    protected View createInfoCard(ArrayList<InfoItem> list, String cardTitle) {
        // Icon id 0 means no icon, because the card icon is only set when the id is positive.
        return createInfoCard(list, cardTitle, 0);
    }

    protected View createInfoCard(ArrayList<InfoItem> list, String cardTitle, int iconResId) {
        // Defaults: the standard row layout, no title listener, and a card that cannot collapse.
        return createInfoCard(list, cardTitle, iconResId, R.layout.info_card_item, null, false, null);
    }

    protected View createInfoCard(ArrayList<InfoItem> list, String cardTitle, int iconResId, boolean expandCollapse, String cardId) {
        // Collapsible variant; cardId is the key under which the expanded state is saved.
        return createInfoCard(list, cardTitle, iconResId, R.layout.info_card_item, null, expandCollapse, cardId);
    }

    /**
     * With a null cardTitle the title bar stays as inflated and clickable stays null, so an
     * expandCollapse card still shows its icon and saved state but has no toggle. When
     * expandCollapse is true, the toggle listener replaces any listener passed in, because
     * setOnClickListener keeps only the last one.
     */
    protected View createInfoCard(ArrayList<InfoItem> list, String cardTitle, int iconResId, int itemLayoutId, View.OnClickListener listener, boolean expandCollapse, final String cardId) {
        LayoutInflater inflater = LayoutInflater.from(this.context);

        final View card = inflater.inflate(R.layout.info_card, null);

        LinearLayout clickable = null;
        if (cardTitle != null) {

            clickable = (LinearLayout)card.findViewById(R.id.title_layout);
            clickable.setVisibility(View.VISIBLE);

            if (listener != null) {
                clickable.setOnClickListener(listener);
            }
            ((TextView) card.findViewById(R.id.card_title)).setText(cardTitle);
            card.findViewById(R.id.title_divider).setVisibility(View.VISIBLE);

            if (iconResId > 0) {
                ImageView imageView = (ImageView) card.findViewById(R.id.card_icon);
                imageView.setImageResource(iconResId);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        LinearLayout cardLayout = (LinearLayout)card.findViewById(R.id.card_layout);
        // Cleared first so that the card holds only the rows built from list.
        cardLayout.removeAllViews();

        // An empty list gives a card with no rows; a null list throws here.
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            View item = createInfoRow(list.get(i), itemLayoutId);
            cardLayout.addView(item);
        }

        // The state is applied after the rows are added, so collapsing hides all of them at once.
        if (expandCollapse) {
            card.findViewById(R.id.expand_collapse_icon).setVisibility(View.VISIBLE);
            if (isCardExpanded(cardId)) {
                expandCard(card);
            } else {
                collapseCard(card);
            }
            if (clickable != null) {
                // This listener replaces the one set from the listener argument above.
                clickable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleCard(card, cardId);
                    }
                });
            }
        }

        return card;
    }

    /**
     * Inflates layoutId, sets the title, then styles the value view according to the item's type,
     * clickable flag, icon flag and selectable flag, and fills in the value text last. Only
     * "phone_item" and "email_item" get a click callback; other types leave callback null and
     * idIcon 0.
     */
    protected View createInfoRow(InfoItem infoItem, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View item = inflater.inflate(layoutId, null);
        View.OnClickListener callback = null;
        boolean isMainLayout = (layoutId == R.layout.info_main_item);
        final String value = infoItem.getValue();
        TextView textView = (TextView) item.findViewById(R.id.title);
        String title = infoItem.getTitle();
        // Appends a colon unless the layout is the main item layout, the title is empty, or the
        // title already ends with one; for example "Phone" becomes "Phone:" and "Phone:" is left
        // unchanged.
        if (!isMainLayout && title.length() > 0 && !title.substring(title.length() - 1).equals(":")) {
            title += ":";
        }
        textView.setText(title);
        // textView now refers to the value view, so all styling below applies to the value and not
        // the title.
        textView = (TextView) item.findViewById(R.id.value);

        int idIcon = 0;

        // A null type skips every branch below, including the clickable, icon and selectable
        // handling; only the title and value are set.
        if (infoItem.getType() != null) {
            String valueType = infoItem.getType();
            switch (valueType) {
                case "phone_item":
                    callback = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A real click ends any pending long-press selection state.
                            ignoreFocus = false;
                            ((RequestPermissionPinCompatActivity) activity).callPhone(value);
                        }
                    };
                    item.setOnClickListener(callback);
                    idIcon = R.drawable.ic_action_phone_dark;
                    // In two-pane mode the light icon variant is used instead of the dark one.
                    if (MainApp.getInstance().isTwoPane()) {
                        idIcon = R.drawable.ic_action_phone_light;
                    }
                    // Not selectable, so a tap reaches the row's click listener; the underline
                    // marks the value as a link.
                    textView.setTextIsSelectable(false);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    break;
                case "email_item":
                    callback = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ignoreFocus = false;
                            // An ACTION_SEND intent with type "message/rfc822" that passes the
                            // value as the only recipient; EXTRA_EMAIL takes an array.
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
                            StringUtils.startIntent(context, getResources(), emailIntent);
                        }
                    };
                    item.setOnClickListener(callback);
                    idIcon = R.drawable.ic_action_email_dark;
                    if (MainApp.getInstance().isTwoPane()) {
                        idIcon = R.drawable.ic_action_email_light;
                    }
                    textView.setTextIsSelectable(false);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    break;
                case "status_item":
                    // In two-pane mode the status colour becomes the text colour. Otherwise the text
                    // is white on the colour. Black is also the fallback, so a black status gets
                    // no background.
                    int statusColor = SettingsHelper.getColor(colorName, Color.BLACK);
                    if(MainApp.getInstance().isTwoPane()){
                        textView.setTextColor(statusColor);
                    } else {
                        textView.setTextColor(Color.WHITE);
                        if(statusColor != Color.BLACK) {
                            textView.setBackgroundColor(statusColor);
                        }
                    }
                    idIcon = R.drawable.ic_action_edit_dark;
                    if (MainApp.getInstance().isTwoPane()) {
                        idIcon = R.drawable.ic_action_edit_light;
                    }
                    textView.setTextIsSelectable(false);
                    break;
            }
            // This runs after the switch, so for a clickable "status_item" it overrides the status
            // text colour set above.
            if (infoItem.isClickable()) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.email_color));
                // set background for layout container and padding
                View layout = item.findViewById(R.id.item_layout);
                layout.setBackgroundResource(R.drawable.clickable_item_card);
                if (!infoItem.hasIcon()){
                    // Padding is given in pixels and only applies when no icon is shown.
                    layout.setPadding(3, 10, 3, 10);
                }
            }
            ImageView icon = (ImageView) item.findViewById(R.id.icon);
            // Row layouts without an icon view skip this; the icon only becomes visible when the
            // item asks for one.
            if (icon != null) {
                icon.setImageResource(idIcon);
                if (infoItem.hasIcon()) {
                    icon.setVisibility(View.VISIBLE);
                }
            }

            // A tap on the value runs the same callback as the row; for "status_item" that
            // callback is null, so a tap does nothing.
            if (infoItem.isSelectable()) {
                textView.setOnClickListener(callback);
                textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        TextView editText = (TextView) v;
                        // The first focus from a tap performs the click; focus that follows a long
                        // press only clears the flag, so the text stays selected.
                        if (hasFocus && !ignoreFocus) {
                            editText.setSelectAllOnFocus(false);
                            editText.performClick();
                        } else if (hasFocus) {
                            editText.setSelectAllOnFocus(false);
                            ignoreFocus = false;
                        }
                    }
                });
                textView.setTextIsSelectable(true);
                textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The flag is set before requestFocus so that onFocusChange, which fires
                        // on that request, sees it and skips the click.
                        ignoreFocus = true;
                        TextView textView = (TextView) v;
                        textView.setCursorVisible(true);
                        textView.setTextIsSelectable(true);
                        textView.setSelectAllOnFocus(true);
                        textView.requestFocus();
                        textView.setHighlightColor(Color.DKGRAY);
                        // Returns false so the default long-click handling, such as starting text
                        // selection, still runs.
                        return false;
                    }
                });
            }
        }
        // The value is set after all styling, whatever the type.
        textView.setText(value);
        return item;
    }

    /**
     * Hides the rows and the divider and shows the expand icon; it returns early if the card has
     * no row container.
     */
    private void collapseCard(View card) {
        View cardLayout = card.findViewById(R.id.card_layout);
        View cardDivider = card.findViewById(R.id.title_divider);
        if (cardLayout == null) {
            return;
        }
        cardLayout.setVisibility(View.GONE);
        ImageView imageView = ((ImageView) card.findViewById(R.id.expand_collapse_icon));
        imageView.setImageResource(R.drawable.ic_action_expand);
        if (cardDivider != null) {
            cardDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The current visibility of the rows decides the direction, and the new state is saved per
     * connection; for example, cardId "orders" on connection 5 is stored under "orders_5".
     */
    private void toggleCard(View card, String cardId) {
        View cardLayout = card.findViewById(R.id.card_layout);
        PreferenceController pref = PreferenceController.getInstance();
        boolean isExpanded = false;
        if (cardLayout.getVisibility() == View.VISIBLE) {
            collapseCard(card);
        } else {
            expandCard(card);
            isExpanded = true;
        }
        pref.putBoolean(cardId + "_" + MainApp.getInstance().getCurrentConnection().id, isExpanded);
    }

    private boolean isCardExpanded(String cardId) {
        PreferenceController pref = PreferenceController.getInstance();
        // The default is expanded, so a card with no id, an empty id, or no saved value starts
        // open.
        boolean result = true;
        if (cardId != null && !cardId.isEmpty()) {
            if (pref.contains(cardId + "_" + MainApp.getInstance().getCurrentConnection().id)) {
                result = pref.getBoolean(cardId + "_" + MainApp.getInstance().getCurrentConnection().id);
            }
        }
        return result;
    }

    /**
     * The mirror of collapseCard: shows the rows and the divider and switches to the collapse
     * icon.
     */
    private void expandCard(View card) {
        View cardLayout = card.findViewById(R.id.card_layout);
        View cardDivider = card.findViewById(R.id.title_divider);
        if (cardLayout == null) {
            return;
        }
        cardLayout.setVisibility(View.VISIBLE);
        ImageView imageView = ((ImageView) card.findViewById(R.id.expand_collapse_icon));
        imageView.setImageResource(R.drawable.ic_action_collapse);
        if (cardDivider != null) {
            cardDivider.setVisibility(View.VISIBLE);
        }
    }

    public void showToast(String message) {
        // The message is dropped silently when the fragment is not active.
        if (this.isFragmentActive()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
