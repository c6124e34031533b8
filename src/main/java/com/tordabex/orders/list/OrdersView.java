/*
 * Callbacks that OrdersPresenter makes on the orders screen, in addition to those BaseView
 * declares.
 */
package com.tordabex.orders.list;

import com.tordabex.ui.base.BaseView;

public interface OrdersView extends BaseView {
    void setSearchQuery(String query);
    void setOrdersCount(String count);
    void refreshItem(int position);
    void requestPermission();
    void showToast(int stringId);
    void setTotalSum(String sum);
}
