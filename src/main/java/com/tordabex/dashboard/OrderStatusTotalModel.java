package com.tordabex.dashboard;

import com.google.gson.annotations.SerializedName;

/**
 * One element of "order_status_stats" in the get_store_stats answer: an order status with the
 * number of orders in it and their total, for the chosen period.
 */
public class OrderStatusTotalModel {

    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String name;

    @SerializedName("count")
    private String count;

    @SerializedName("total")
    private String total;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCount() {
        return count;
    }

    /**
     * Money amount as the shop formats it, possibly with HTML entities.
     */
    public String getTotal() {
        return total;
    }
}
