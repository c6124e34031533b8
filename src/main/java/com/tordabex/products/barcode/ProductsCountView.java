/*
 * Extends BaseView with setCount, which shows a product count passed as text.
 */
package com.tordabex.products.barcode;

import com.tordabex.ui.base.BaseView;

public interface ProductsCountView extends BaseView {

    void setCount(String count);

}
