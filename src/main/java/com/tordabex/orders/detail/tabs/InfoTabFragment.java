/*
 * Builds the order's info tab as a column of cards, one per non-empty group of rows.
 * OrderInfoBuilder turns the order details response into six lists: customer, discounts, billing
 * address, shipping address, customer note and additional details. Each non-empty list becomes a
 * card from createInfoCard and is added to mainLayout. mainLayout and the empty-text view come
 * from onCreateView, so bindItem must follow view creation. onCreate registers the fragment as the
 * main info page of an enclosing OrderDetailsFragment.
 */
package com.tordabex.orders.detail.tabs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.InfoItem;
import com.tordabex.base.ObjectDetailFragment;
import com.tordabex.orders.OrderInfoBuilder;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class InfoTabFragment extends ObjectDetailFragment {
	/**
	 * Layout for customer info
	 */
	private LinearLayout mainLayout;

	/**
	 * Shows the info cards of the order
	 * @param itemObj - JSONObject of the order details response
	 */
	@Override
	protected void bindItem(Object itemObj) {

		// Order details response
		JSONObject jsonObject = (JSONObject) itemObj;
		// Clearing first stops a repeated bind from stacking a second set of cards under the
		// first.
		mainLayout.removeAllViews();

		OrderInfoBuilder infoBuilder = new OrderInfoBuilder(context);
		// Setting customer info
		ArrayList<InfoItem> customerInfo = infoBuilder.buildCustomerInfo(jsonObject);
		// Setting discounts info
		ArrayList<InfoItem> orderDiscounts = infoBuilder.buildDiscounts(jsonObject);
		// Setting billing address
		ArrayList<InfoItem> billingAddress = infoBuilder.buildBillingAddress(jsonObject);
		// Setting shipping address
		ArrayList<InfoItem> shippingAddress = infoBuilder.buildShippingAddress(jsonObject);
		// Setting customer note
		ArrayList<InfoItem> customerNote = infoBuilder.buildCustomerNote(jsonObject);
		// Custom order fields
		ArrayList<InfoItem> customerFields = infoBuilder.buildAdditionalDetails(jsonObject);

		// Only the customer, discount, billing and shipping lists decide the early return. When
		// all four are empty, the empty text is shown and no card is built, whatever the note and
		// additional-details lists hold.
		if(customerInfo.isEmpty() && orderDiscounts.isEmpty() && billingAddress.isEmpty()
				&& shippingAddress.isEmpty()){
			setHeaderVisible(true);
			return;
		}

		setHeaderVisible(false);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// LayoutParams margins are in pixels. This one params object is shared by every card added
		// below.
		layoutParams.setMargins(4, 4, 4, 6);

		// Customer info layout
		Resources res = getResources();

		if (!customerInfo.isEmpty()) {
			String title = res.getString(R.string.str_customer);

			// For id_customer "42", the title becomes the customer string plus " #42". An id that
			// toInt turns into 0 or less leaves the plain title. A missing or malformed order_info
			// is only logged, and the card is still added.
			try {
				JSONObject orderInfo = jsonObject.getJSONObject("order_info");
				if (orderInfo.has("id_customer")) {
					final int custId = StringUtils.toInt(orderInfo.getString("id_customer"));
					if (custId > 0) {
						title += " #" + custId;
					}
				}
			} catch (JSONException e) {
				Timber.e(e);
			}

			// Cards are appended in a fixed order: customer, discounts, billing, shipping, note,
			// additional details.
			View orderCustomerView = createInfoCard(customerInfo, title,
					R.drawable.ic_menu_customers, true, "expanded_card_view_order_customer_info");
			mainLayout.addView(orderCustomerView, layoutParams);
		}

		// Discounts info layout
		if (!orderDiscounts.isEmpty()) {

			String cardType = "expanded_card_view_order_discounts";
			String title = res.getString(R.string.str_discounts_shipping_coupons);
			View orderDiscountsView = createInfoCard(orderDiscounts, title,
					R.drawable.ic_discount, true, cardType);
			mainLayout.addView(orderDiscountsView, layoutParams);
		}

		// Billing address layout
		if (!billingAddress.isEmpty()) {
			String title = res.getString(R.string.str_billing_address);
			View billingAddressView = createInfoCard(billingAddress, title,
					R.drawable.ic_billing, true, "expanded_card_view_order_billing_address");
			mainLayout.addView(billingAddressView, layoutParams);
		}

		// Shipping address layout
		if (!shippingAddress.isEmpty()) {
			View shippingAddressView = createInfoCard(shippingAddress,
					res.getString(R.string.str_shipping_address),
					R.drawable.ic_shipping, true, "expanded_card_view_order_shipping_address");
			mainLayout.addView(shippingAddressView, layoutParams);
		}

		// Customer note layout
		if (!customerNote.isEmpty()) {
			View customerNoteView = createInfoCard(customerNote,
					res.getString(R.string.order_details_customer_note_group_title),
					R.drawable.ic_order_customer_note, true, "expanded_card_view_order_customer_note");
			mainLayout.addView(customerNoteView, layoutParams);
		}

		// Additional fields
		if (!customerFields.isEmpty()) {
			View customFieldsInfoView = createInfoCard(customerFields,
					res.getString(R.string.str_additional_details),
					R.drawable.ic_order_additional_details, true, "expanded_card_view_order_custom_fields");
			mainLayout.addView(customFieldsInfoView, layoutParams);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getParentFragment() instanceof OrderDetailsFragment) {
			((OrderDetailsFragment) getParentFragment()).mainInfoPage = this;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.info_tab_fragment, container, false);
		// mainLayout is set only here. clearLayout checks it for null, while bindItem uses it
		// directly.
		mainLayout = (LinearLayout) rootView.findViewById(R.id.main_layout);
		headerView = (TextView)rootView.findViewById(R.id.empty_view);

		return rootView;
	}

	public void clearLayout() {
		if(mainLayout != null){
			mainLayout.removeAllViews();
		}
	}
}
