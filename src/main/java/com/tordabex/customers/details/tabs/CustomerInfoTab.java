/*
 * Builds the customer summary tab from one JSON profile object as up to three cards, in this
 * order: other profile details, billing address and shipping address. bindItem runs the three
 * AddressInfoParser passes over the same object and shows the empty-state header only when all
 * three come back empty. For each non-empty list it adds a card with a title and an icon to the
 * container found in onCreateView. The parent keeps a reference to this tab through the field set
 * in onCreate and can remove the cards with clearCards.
 */
package com.tordabex.customers.details.tabs;

import android.os.Bundle;
import android.support.annotation.Nullable;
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

import org.json.JSONObject;

public class CustomerInfoTab extends ObjectDetailFragment {
    LinearLayout cardContainer;

    @Override
    protected void bindItem(Object info) {
        JSONObject jInfo = (JSONObject) info;
        // Clearing before rebuilding keeps repeated binds from stacking duplicate cards.
        cardContainer.removeAllViews();
        AddressInfoParser parser = new AddressInfoParser(context);
        ArrayList<InfoItem> customerInfo = parser.parseUserProfile(jInfo);
        ArrayList<InfoItem> billingInfo = parser.parseBillingAddress(jInfo);
        ArrayList<InfoItem> shippingInfo = parser.parseShippingAddress(jInfo);

        // The header shows only when all three parses return nothing; a single non-empty section
        // is enough to hide it.
        if(customerInfo.isEmpty() && billingInfo.isEmpty() && shippingInfo.isEmpty()){
            setHeaderVisible(true);
        }else{
            setHeaderVisible(false);
            // One LayoutParams object is shared by all three cards; its margins are in pixels, 4
            // on three sides and 6 at the bottom.
            LinearLayout.LayoutParams lParams
                    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(4, 4, 4, 6);

            if(!customerInfo.isEmpty()) {
                // Each card gets its own title string, icon and key string; the billing and
                // shipping cards below follow the same call shape.
                View customerCard = createInfoCard(customerInfo, getResources().getString(R.string.order_info_other), R.drawable.ic_info, true, "expanded_card_view_customer_additional_info");
                cardContainer.addView(customerCard, lParams);
            }
            if(!billingInfo.isEmpty()) {
                View billingCard = createInfoCard(billingInfo, getResources().getString(R.string.str_billing_address), R.drawable.ic_billing, true, "expanded_card_view_customer_billing_address");
                cardContainer.addView(billingCard, lParams);
            }
            if(!shippingInfo.isEmpty()) {
                View shippingCard = createInfoCard(shippingInfo, getResources().getString(R.string.str_shipping_address), R.drawable.ic_shipping, true, "expanded_card_view_customer_shipping_address");
                cardContainer.addView(shippingCard, lParams);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the parent reach this tab through its summaryTab field; nothing is recorded under
        // any other parent.
        if(getParentFragment() instanceof CustomerDetailsFragment){
            ((CustomerDetailsFragment)getParentFragment()).summaryTab = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is stored in the inherited view field rather than in a local variable.
        view = inflater.inflate(R.layout.info_tab_fragment,container, false);
        cardContainer = (LinearLayout)view.findViewById(R.id.main_layout);
        headerView = (TextView) view.findViewById(R.id.empty_view);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing before onCreateView has created the container.
     */
    public void clearCards() {
        if(cardContainer != null) {
            cardContainer.removeAllViews();
        }
    }
}
