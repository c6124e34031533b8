/*
 * Renders a customer's saved addresses as a vertical stack of info cards. bindItem reads the
 * "addresses" array from a JSON object and turns each entry into InfoItem rows with
 * AddressInfoParser.parseOrderAddress. It adds one card for each non-empty result to the container
 * found in onCreateView. onCreateView must run before bindItem, since bindItem clears and fills
 * addressContainer and switches the empty-state header.
 */
package com.tordabex.customers.details.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.InfoItem;
import com.tordabex.base.ObjectDetailFragment;
import com.tordabex.customer.AddressInfoParser;
import com.tordabex.customers.details.CustomerDetailsFragment;

import java.util.ArrayList;

import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressesInfoTab extends ObjectDetailFragment {
    View rootView;
    LinearLayout addressContainer;

    @Override
    protected void bindItem(Object info) {
        // Stays null when the key is absent or not an array, which leads to the empty-state branch
        // below.
        JSONArray jAdresses = null;
        JSONObject jInfo = (JSONObject) info;
        // Cleared first so that a repeated bind replaces the cards instead of adding to them.
        addressContainer.removeAllViews();
        AddressInfoParser parser = new AddressInfoParser(context);

        if (jInfo.has("addresses")) {
            try {
                jAdresses = jInfo.getJSONArray("addresses");
            } catch (JSONException e2) {
                Timber.e(e2);
            }
        }
        // The header is hidden as soon as the array has entries, even if every entry then yields
        // no rows; in that case the container stays empty and no empty message is shown.
        if (jAdresses != null && jAdresses.length() > 0) {
            setHeaderVisible(false);
            for (int i = 0; i < jAdresses.length(); i++) {
                JSONObject oAddress = null;
                try {
                    oAddress = jAdresses.getJSONObject(i);
                } catch (JSONException e) {
                    Timber.e(e);
                }
                // Entries that are not JSON objects are logged and skipped.
                if (oAddress != null) {

                    ArrayList<InfoItem> addrItems = parser.parseOrderAddress(oAddress);
                    if (addrItems.size() > 0) {
                        View cardView = createInfoCard(addrItems, null);
                        LinearLayout.LayoutParams lParams
                                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Margins are in pixels: 4 on the left, top and right, and 6 at the
                        // bottom.
                        lParams.setMargins(4, 4, 4, 6);
                        addressContainer.addView(cardView, lParams);
                    }

                }
            }
        } else {
            setHeaderVisible(true);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers itself with the parent so the parent can reach this tab; under any other
        // parent nothing is recorded.
        if (getParentFragment() instanceof CustomerDetailsFragment) {
            ((CustomerDetailsFragment) getParentFragment()).addressesTab = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.info_tab_fragment, container, false);
        addressContainer = (LinearLayout) rootView.findViewById(R.id.main_layout);
        headerView = (TextView) rootView.findViewById(R.id.empty_view);
        return rootView;
    }

    /**
     * Does nothing before onCreateView has set the container.
     */
    public void clearContent() {
        if (addressContainer != null) {
            addressContainer.removeAllViews();
        }
    }


}
