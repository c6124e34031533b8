/*
 * Fills each row of billing_product_item from a ProductItem: the product's title without the
 * bracketed app name, its description, and either its price or the owned text when the user holds
 * a purchase token for it.
 */
package com.tordabex.in_app_billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;

/** Rows of the in-app products: title, description, and the price or, when owned, "Purchased". */
public class ProductAdapter extends ArrayAdapter<ProductItem> {

    public ProductAdapter(Context context) {
        super(context, R.layout.billing_product_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates a new one otherwise.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.billing_product_item, parent, false);
        ProductItem item = getItem(position);
        BillingProduct product = item.getProduct();
        ((TextView) view.findViewById(R.id.billing_product_title)).setText(ProductItem.getTitle(product));
        ((TextView) view.findViewById(R.id.billing_product_description)).setText(product.getDescription());
        ((TextView) view.findViewById(R.id.billing_product_price)).setText(item.isOwned()
                ? getContext().getString(R.string.billing_product_owned) : product.getPrice());
        return view;
    }
}
