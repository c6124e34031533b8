/*
 * Receives an OrderModel once an order has been loaded.
 */
package com.tordabex.ui;

import com.tordabex.orders.OrderModel;

public interface OrderCallback {

    void onOrderLoaded(OrderModel order);
}
