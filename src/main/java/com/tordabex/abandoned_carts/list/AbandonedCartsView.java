/*
 * Adds the cart count and total labels that the presenter fills from each reply.
 */
package com.tordabex.abandoned_carts.list;

import com.tordabex.ui.base.BaseView;

interface AbandonedCartsView extends BaseView {

    void setCount(String count);

    void setTotal(String totalString);
}
