package com.tordabex.products.edit.combination.ui;

import com.tordabex.ui.base.BaseView;

/**
 * The product's combination list, as CombinationPresenter drives it.
 */
public interface CombinationsView extends BaseView {

    /**
     * Asks before a refresh drops unsaved changes.
     */
    void showRefreshDialog();

    CombinationAdapter getAdapter();

    void setCount(String count);

    void onItemChanged(int position);

    void onItemRemoved(int position);

    void setSaveEnabled(boolean enabled);
}
