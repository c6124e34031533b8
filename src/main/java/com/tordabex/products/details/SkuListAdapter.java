/*
 * Shows billing products in a list, one row per product with its title, description and price.
 * getView inflates the row layout only when no recycled view is passed in. It stores a
 * SkuViewHolder in the view's tag and binds the item at that position into it. The fragment is
 * held weakly, so it must still be reachable and attached whenever a new row is inflated.
 */
package com.tordabex.products.details;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.in_app_billing.BillingProduct;
import com.tordabex.in_app_billing.ProductItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class SkuListAdapter extends ArrayAdapter<BillingProduct> {

  /**
   * Weak, so the adapter does not keep the fragment alive; get() returns null once the fragment
   * has been collected.
   */
  private WeakReference<ProductDetailsFragment> fragment;

  public SkuListAdapter(ProductDetailsFragment fragment, List<BillingProduct> productsToShow) {
    super(fragment.getActivity()
            .getApplicationContext(), R.layout.listview_sku_item, productsToShow);
    this.fragment = new WeakReference<>(fragment);
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    SkuViewHolder skuViewHolder;
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(fragment.get()
              .getActivity()
              .getApplicationContext());
      convertView = inflater.inflate(R.layout.listview_sku_item, parent, false);
      skuViewHolder = SkuViewHolder.create(convertView);
      convertView.setTag(skuViewHolder);
    } else {
      // Recycled rows were tagged when this method created them, which is why the cast holds.
      skuViewHolder = (SkuViewHolder) convertView.getTag();
    }

    BillingProduct product = getItem(position);
    // A null item leaves the row showing whatever it was last bound to.
    if (product != null) {
      skuViewHolder.bind(product);
    }
    return convertView;
  }

  private static final class SkuViewHolder {
    private TextView titleView;
    private TextView descriptionView;
    private TextView priceView;

    private static SkuViewHolder create(View view) {
      SkuViewHolder skuViewHolder=new SkuViewHolder();
      skuViewHolder. titleView = (view.findViewById(R.id.sku_title));
      skuViewHolder. descriptionView = (view.findViewById(R.id.sku_description));
      skuViewHolder. priceView = (view.findViewById(R.id.sku_price));
      return skuViewHolder;
    }

    public void bind(BillingProduct product) {
      titleView.setText(ProductItem.getTitle(product));
      descriptionView.setText(product.getDescription());
      priceView.setText( product.getPrice());
    }
  }
}
