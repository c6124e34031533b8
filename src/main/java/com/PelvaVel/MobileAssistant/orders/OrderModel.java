/*
 * Holds one order's fields as strings. The fields are package-private, so code in the orders
 * package fills them directly, and only the status text and status code can be changed through
 * setters.
 */
package com.PelvaVel.MobileAssistant.orders;

import android.text.Html;

/**
 * class is responsible for storing received order data for a single order.
 */
public class OrderModel {
    String id_order = null;
    String customer = null;
    String total_paid = null;
    String ord_status = null;
    String status_code = null;
    String date_add = null;
    String count_prods = null;
    String order_number = null;
    String shop_name = null;
    String store_group_name = null;

    public String getId_order() {
        return id_order;
    }

    public String getCustomer() {
        return customer;
    }

    /**
     * The stored total may contain HTML markup or entities, so it is converted to plain text, e.g.
     * "&amp;" becomes "&".
     */
    public String getTotal_paid() {
        return String.valueOf(Html.fromHtml(total_paid));
    }

    public String getOrd_status() {
        return ord_status;
    }

    public String getStatus_code() {
        return status_code;
    }

    public String getDate_add() {
        return date_add;
    }

    public String getOrder_number() {
        return order_number;
    }

    public String getShop_name() {
        return shop_name;
    }

    public String getStore_group_name() {
        return store_group_name;
    }

    /**
     * A null or empty count is replaced by "0" and written back to the field, so this and later
     * calls never return null or an empty string.
     */
    public String getCount_prods() {
        if (count_prods == null || count_prods.equals(""))
            count_prods = "0";
        return count_prods;
    }

    public void setOrd_status(String ord_status) {
        this.ord_status = ord_status;
    }

    public void setStatus_code(String status_code) {
        this.status_code = status_code;
    }
}
