package com.tordabex.products.edit.combination;

import android.view.View;

/**
 * Lets a list adapter report clicks back to its owner by item position.
 */
public interface ItemClickListener {
    /**
     * A callback that is invoked when an item is clicked
     *
     * @param view     the View that was clicked
     * @param position the index of the item within the list
     */
    void onItemClick(View view, int position);
}
