/*
 * Converts customer and order JSON objects into ordered lists of label–value InfoItem rows for
 * display, with each label read from string resources through the Context given to the
 * constructor. Each parse method checks a fixed sequence of keys and adds a row only for keys that
 * are present, so the key order is the display order. A JSONException is logged and ends parsing
 * early, but the rows added before it are still returned. The billing and shipping methods first
 * unwrap an optional user_info object, and the profile method chooses between two wrapper objects.
 */
package com.tordabex.customer;

import android.content.Context;
import android.content.res.Resources;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.InfoItem;
import timber.log.Timber;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressInfoParser {

	/**
	 * Every parse method reads string resources through this, so it must be non-null before any of
	 * them is called.
	 */
	Context context;

	public AddressInfoParser(Context ctx) {
		context = ctx;
	}

	/**
	 * Reads top-level keys of an order address; a null or empty object gives an empty list rather
	 * than an exception.
	 */
	public ArrayList<InfoItem> parseOrderAddress(JSONObject json) {

		ArrayList<InfoItem> rows = new ArrayList<>();

		if (json == null || json.length() <= 0) return rows;

		try {
			Resources res = context.getResources();

			// The order of these checks fixes the row order: an object with only city and alias
			// gives an alias row, then a city row.
			if (json.has("alias"))
				rows.add(new InfoItem(res.getString(R.string.str_address_alias), json.getString("alias")));

			if (json.has("first_name"))
				rows.add(new InfoItem(res.getString(R.string.str_firstname), json.getString("first_name")));

			if (json.has("last_name"))
				rows.add(new InfoItem(res.getString(R.string.str_lastname), json.getString("last_name")));

			if (json.has("company"))
				rows.add(new InfoItem(res.getString(R.string.order_info_company), json.getString("company")));

			if (json.has("address1"))
				rows.add(new InfoItem(res.getString(R.string.order_info_address_1), json.getString("address1")));

			if (json.has("address2"))
				rows.add(new InfoItem(res.getString(R.string.order_info_address_2), json.getString("address2")));

			if (json.has("postcode"))
				rows.add(new InfoItem(res.getString(R.string.order_info_postcode), json.getString("postcode")));

			if (json.has("city"))
				rows.add(new InfoItem(res.getString(R.string.order_info_city), json.getString("city")));

			if (json.has("state"))
				rows.add(new InfoItem(res.getString(R.string.order_info_state), json.getString("state")));

			if (json.has("country"))
				rows.add(new InfoItem(res.getString(R.string.order_info_country), json.getString("country")));

			// Both phone numbers use the longer constructor with the "phone_item" tag and three
			// true flags; the landline gets the home-phone label and phone_mobile gets the plain
			// phone label.
			if (json.has("phone"))
				rows.add(new InfoItem(res.getString(R.string.order_info_phone_home),
						json.getString("phone"), "phone_item", true, true, true));

			if (json.has("phone_mobile"))
				rows.add(new InfoItem(res.getString(R.string.order_info_phone),
						json.getString("phone_mobile"), "phone_item", true, true, true));

			if (json.has("other"))
				rows.add(new InfoItem(res.getString(R.string.order_info_other), json.getString("other")));

		} catch (JSONException e) {
			// Rows built before the failing key stay in the returned list.
			Timber.e(e);
		}

		return rows;
	}

	/**
	 * Reads b_-prefixed keys from customer.user_info.billing_info when both wrappers exist,
	 * otherwise from the customer object itself; for example
	 * {"user_info":{"billing_info":{"b_city":"Oslo"}}} gives a single city row.
	 */
	public ArrayList<InfoItem> parseBillingAddress(JSONObject customer) {

		JSONObject json = customer;
		ArrayList<InfoItem> rows = new ArrayList<>();

		// If user_info has no billing_info, json stays the outer customer object, so the b_ keys
		// are then looked up at the top level.
		if (json.has("user_info")) {
			try {
				JSONObject user_info = json.getJSONObject("user_info");

				if (user_info != null)
					if (user_info.has("billing_info"))
						json = user_info.getJSONObject("billing_info");


			} catch (JSONException e) {
				Timber.e(e);
			}
		}

		if (json == null || json.length() <= 0) return rows;

		try {
			Resources res = context.getResources();

			if (json.has("b_firstname"))
				rows.add(new InfoItem(res.getString(R.string.str_firstname), json.getString("b_firstname")));

			if (json.has("b_lastname"))
				rows.add(new InfoItem(res.getString(R.string.str_lastname), json.getString("b_lastname")));

			if (json.has("b_company"))
				rows.add(new InfoItem(res.getString(R.string.order_info_company), json.getString("b_company")));

			if (json.has("b_address_1"))
				rows.add(new InfoItem(res.getString(R.string.order_info_address_1), json.getString("b_address_1")));

			if (json.has("b_address_2"))
				rows.add(new InfoItem(res.getString(R.string.order_info_address_2), json.getString("b_address_2")));

			// Unlike parseOrderAddress, city comes before postcode here.
			if (json.has("b_city"))
				rows.add(new InfoItem(res.getString(R.string.order_info_city), json.getString("b_city")));

			if (json.has("b_postcode"))
				rows.add(new InfoItem(res.getString(R.string.order_info_postcode), json.getString("b_postcode")));

			if (json.has("b_state"))
				rows.add(new InfoItem(res.getString(R.string.order_info_state), json.getString("b_state")));

			if (json.has("b_country"))
				rows.add(new InfoItem(res.getString(R.string.order_info_country), json.getString("b_country")));

			// Phone and email rows use the five-argument constructor with their own tags and two
			// true flags.
			if (json.has("b_phone"))
				rows.add(new InfoItem(res.getString(R.string.order_info_phone),
						json.getString("b_phone"), "phone_item", true, true));

			if (json.has("b_email"))
				rows.add(new InfoItem(res.getString(R.string.str_email),
						json.getString("b_email"), "email_item", true, true));

		} catch (JSONException e) {
			Timber.e(e);
		}

		return rows;
	}

	/**
	 * Builds profile rows from general_info, or from user_info when general_info is absent; a
	 * customer with neither gives an empty list.
	 */
	public ArrayList<InfoItem> parseUserProfile(JSONObject customer) {

		ArrayList<InfoItem> rows = new ArrayList<>();

		if (customer == null || customer.length() <= 0) return rows;

		try {
			JSONObject json = null;

			if (customer.has("general_info")) json = customer.getJSONObject("general_info");
			// getJSONObject throws rather than returning null, so this fallback runs only when
			// general_info is missing; a general_info that is not an object ends in the catch with
			// no rows.
			if (json == null && customer.has("user_info")) json = customer.getJSONObject("user_info");

			if (json == null) return rows;

			Resources res = context.getResources();

			// First and last names are joined with one space only when both exist: "Ann" and "Lee"
			// give "Ann Lee", and lastname alone gives "Lee".
			String name = "";
			if (json.has("firstname")) name += json.getString("firstname");
			if (json.has("lastname")) {
				if (!name.isEmpty()) name += " ";
				name += json.getString("lastname");
			}

			// A name key replaces the assembled value entirely.
			if (json.has("name")) name = json.getString("name");

			// This row is always added, with an empty value when none of the three name keys is
			// present.
			rows.add(new InfoItem(res.getString(R.string.str_name), name));

			if (json.has("username"))
				rows.add(new InfoItem(
						res.getString(R.string.str_username),
						json.getString("username")
				));

			if (json.has("role"))
				rows.add(new InfoItem(
						res.getString(R.string.str_role),
						json.getString("role")
				));

			if (json.has("nickname"))
				rows.add(new InfoItem(
						res.getString(R.string.str_nickname),
						json.getString("nickname")
				));

			if (json.has("full_name"))
				rows.add(new InfoItem(
						res.getString(R.string.str_display_name),
						json.getString("full_name")
				));

			if (json.has("website"))
				rows.add(new InfoItem(
						res.getString(R.string.str_website),
						json.getString("website")
				));

			if (json.has("address"))
				rows.add(new InfoItem(res.getString(R.string.str_address),
						json.getString("address")
				));

			if (json.has("company"))
				rows.add(new InfoItem(res.getString(R.string.order_info_company),
						json.getString("company")
				));

			if (json.has("zip"))
				rows.add(new InfoItem(res.getString(R.string.order_info_postcode),
						json.getString("zip")
				));

		} catch (JSONException e) {
			Timber.e(e);
		}

		return rows;
	}

	/**
	 * Mirrors parseBillingAddress, using shipping_info and s_-prefixed keys, and adds no phone or
	 * email rows.
	 */
	public ArrayList<InfoItem> parseShippingAddress(JSONObject customer) {
		JSONObject json = customer;
		ArrayList<InfoItem> rows = new ArrayList<>();

		// Without user_info.shipping_info, the s_ keys are read from the customer object itself.
		if (json.has("user_info")) {
			try {
				JSONObject user_info = json.getJSONObject("user_info");

				if (user_info != null)
					if (user_info.has("shipping_info"))
						json = user_info.getJSONObject("shipping_info");


			} catch (JSONException e) {
				Timber.e(e);
			}
		}

		if (json == null || json.length() <= 0) return rows;

		try {
			Resources res = context.getResources();

			if (json.has("s_firstname"))
				rows.add(new InfoItem(res.getString(R.string.str_firstname), json.getString("s_firstname")));

			if (json.has("s_lastname"))
				rows.add(new InfoItem(res.getString(R.string.str_lastname), json.getString("s_lastname")));

			if (json.has("s_company"))
				rows.add(new InfoItem(res.getString(R.string.order_info_company), json.getString("s_company")));

			if (json.has("s_address_1"))
				rows.add(new InfoItem(res.getString(R.string.order_info_address_1), json.getString("s_address_1")));

			if (json.has("s_address_2"))
				rows.add(new InfoItem(res.getString(R.string.order_info_address_2), json.getString("s_address_2")));

			if (json.has("s_city"))
				rows.add(new InfoItem(res.getString(R.string.order_info_city), json.getString("s_city")));

			if (json.has("s_postcode"))
				rows.add(new InfoItem(res.getString(R.string.order_info_postcode), json.getString("s_postcode")));

			if (json.has("s_state"))
				rows.add(new InfoItem(res.getString(R.string.order_info_state), json.getString("s_state")));

			if (json.has("s_country"))
				rows.add(new InfoItem(res.getString(R.string.order_info_country), json.getString("s_country")));

		} catch (JSONException e) {
			Timber.e(e);
		}

		return rows;
	}
}
