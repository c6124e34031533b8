/*
 * Holds one customer order as string fields with getters. Two getters normalise their value when
 * read, and only the order status has a public setter.
 */
package com.PelvaVel.MobileAssistant.customers;

import android.text.Html;

public class CustomerOrderModel {

	String id_order = null;
	String customer = null;
	String total_paid = null;
	String ord_status = null;
	String date_add = null;
	String pr_qty = null;
	String order_number = null;
	String shop_name = null;
	String store_group_name = null;

	public String getDate_add() {
		return date_add;
	}

	public String getId_order() {
		return id_order;
	}

	public String getOrd_status() {
		return ord_status;
	}

	public String getOrder_number() {
		return order_number;
	}

	/**
	 * Turns a null or empty quantity into "0" and stores it back, so this getter never returns
	 * null or "".
	 */
	public String getPr_qty() {
		if (pr_qty == null || pr_qty.equals("")) {
			pr_qty = "0";
		}
		return pr_qty;
	}

	public String getShop_name() {
		return shop_name;
	}

	public String getStore_group_name() {
		return store_group_name;
	}

	public String getTotal_paid() {
		// Renders the stored total through Html.fromHtml, so HTML entities or tags in it come back
		// as plain text.
		return String.valueOf(Html.fromHtml(total_paid));
	}

	public void setOrd_status(String ord_status) {
		this.ord_status = ord_status;
	}

}
