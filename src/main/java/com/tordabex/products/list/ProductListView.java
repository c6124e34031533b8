/*
 * Screen contract that adds progress and empty-state visibility toggles to BaseView.
 */
package com.tordabex.products.list;

import com.tordabex.ui.base.BaseView;

public interface ProductListView extends BaseView {
    void setProgressVisible(boolean visible);

    void setEmptyVisible(boolean visible);
}
