/*
 * Turns the order details reply into the InfoItem rows of the order screen's cards, with one
 * public builder per card. Each builder goes through orderInfo, so a null reply or a missing
 * "order_info" object is read as an empty object, and the card gets no rows instead of an
 * exception. The helpers add, addMoney and addPairs drop empty values, so a card only holds fields
 * that carry text. Address cards are handed whole to AddressInfoParser.
 */
package com.tordabex.orders;

import android.content.Context;
import android.content.res.Resources;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.InfoItem;
import com.tordabex.customer.AddressInfoParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the order's info cards, read from the "order_info" object of the order details
 * answer (get_orders_info). Keys with an empty value give no row; a group without rows is empty.
 *   customer:   customer, email, phone, payment_method, shipping_method
 *   totals:     total_products, total_discounts, total_shipping (HTML money) and
 *               discounts [{name, value}] (the cart rules used)
 *   addresses:  billing_address, shipping_address (objects read by AddressInfoParser)
 *   note:       customer_note
 *   additional: custom_fields [{name, value}]
 */
public class OrderInfoBuilder {

    /**
     * Used only for string resources and to build the AddressInfoParser for the address cards.
     */
    private final Context context;

    public OrderInfoBuilder(Context context) {
        this.context = context;
    }

    public ArrayList<InfoItem> buildCustomerInfo(JSONObject response) {
        JSONObject info = orderInfo(response);
        Resources res = context.getResources();
        ArrayList<InfoItem> rows = new ArrayList<>();
        // optString returns an empty string for a missing key, so a missing customer name gives no
        // row.
        add(rows, res.getString(R.string.str_name), info.optString("customer"));
        String email = info.optString("email");
        if (!email.isEmpty()) {
            // Email and phone rows use the longer InfoItem constructor, with a tag ("email_item",
            // "phone_item") and three extra flags set, unlike the plain rows made by add.
            rows.add(new InfoItem(res.getString(R.string.str_email), email, "email_item", true, true, true));
        }
        String phone = info.optString("phone");
        if (!phone.isEmpty()) {
            rows.add(new InfoItem(res.getString(R.string.order_info_phone), phone, "phone_item", true, true, true));
        }
        add(rows, res.getString(R.string.order_info_payment_method), info.optString("payment_method"));
        add(rows, res.getString(R.string.order_info_shipping_method), info.optString("shipping_method"));
        return rows;
    }

    public ArrayList<InfoItem> buildDiscounts(JSONObject response) {
        JSONObject info = orderInfo(response);
        Resources res = context.getResources();
        ArrayList<InfoItem> rows = new ArrayList<>();
        addMoney(rows, res.getString(R.string.order_info_total_products), info.optString("total_products"));
        addMoney(rows, res.getString(R.string.order_info_total_discounts), info.optString("total_discounts"));
        addMoney(rows, res.getString(R.string.order_info_total_shipping), info.optString("total_shipping"));
        // The cart rules come after the three totals and are marked as money, like them.
        addPairs(rows, info.optJSONArray("discounts"), true);
        return rows;
    }

    public ArrayList<InfoItem> buildBillingAddress(JSONObject response) {
        // optJSONObject gives null when the reply has no billing_address object, and that null is
        // passed on to the parser as it is.
        return new AddressInfoParser(context).parseOrderAddress(orderInfo(response).optJSONObject("billing_address"));
    }

    public ArrayList<InfoItem> buildShippingAddress(JSONObject response) {
        return new AddressInfoParser(context).parseOrderAddress(orderInfo(response).optJSONObject("shipping_address"));
    }

    public ArrayList<InfoItem> buildCustomerNote(JSONObject response) {
        ArrayList<InfoItem> rows = new ArrayList<>();
        add(rows, context.getString(R.string.order_info_message), orderInfo(response).optString("customer_note"));
        return rows;
    }

    public ArrayList<InfoItem> buildAdditionalDetails(JSONObject response) {
        ArrayList<InfoItem> rows = new ArrayList<>();
        // Custom fields are shown as plain values, with the money flag off.
        addPairs(rows, orderInfo(response).optJSONArray("custom_fields"), false);
        return rows;
    }

    private static JSONObject orderInfo(JSONObject response) {
        // A null reply is read the same way as a reply without "order_info".
        JSONObject info = response == null ? null : response.optJSONObject("order_info");
        return info == null ? new JSONObject() : info;
    }

    private static void add(ArrayList<InfoItem> rows, String title, String value) {
        if (!value.isEmpty()) {
            rows.add(new InfoItem(title, value));
        }
    }

    private static void addMoney(ArrayList<InfoItem> rows, String title, String value) {
        if (!value.isEmpty()) {
            // Same as add, but the row is built with the money flag set, so the value is treated
            // as HTML money.
            rows.add(new InfoItem(title, value, true));
        }
    }

    /**
     * Example: [{"name":"Promo","value":"-5"},{"name":"X","value":""}] gives one row, "Promo" /
     * "-5". A null array adds nothing.
     */
    private static void addPairs(ArrayList<InfoItem> rows, JSONArray pairs, boolean money) {
        if (pairs == null) {
            return;
        }
        for (int i = 0; i < pairs.length(); i++) {
            JSONObject pair = pairs.optJSONObject(i);
            // Entries that are not objects, or whose value is empty, are skipped. A missing name
            // still gives a row, with an empty title.
            if (pair != null && !pair.optString("value").isEmpty()) {
                rows.add(new InfoItem(pair.optString("name"), pair.optString("value"), money));
            }
        }
    }
}
