/*
 * Callbacks the customer details presenter uses to drive the screen: setting header text,
 * resetting the tab pages before a load, filling them from the response JSON, and toggling and
 * sending email.
 */
package com.tordabex.customers.details;

import com.tordabex.ui.detail.DetailView;

import org.json.JSONObject;

interface CustomerDetailsView extends DetailView {
    void setTotal(String string);

    void showEmail();

    void setIdText(String string);

    void setEmail(String string);

    void reloadAddresses();

    void clearMoreAddresses();

    void showOrders(JSONObject data);

    void reloadOrders();

    void setDate(String string);

    void bindAddresses(JSONObject data);

    void reloadSummary();

    void setName(String name);

    void hideEmail();

    void sendEmail(String email);
}
