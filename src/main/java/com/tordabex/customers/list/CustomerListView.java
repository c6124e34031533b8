/*
 * Adds to BaseView the one call that shows the customer total.
 */
package com.tordabex.customers.list;

import com.tordabex.ui.base.BaseView;

public interface CustomerListView extends BaseView {
    void setCustomersCount(String count);
}
