/*
 * Detail view that can also be asked to rebuild its options menu.
 */
package com.tordabex.orders.details;

import com.tordabex.ui.detail.DetailView;

public interface OrderDetailsView extends DetailView {
  void refreshOptionsMenu();
}
