/*
 * Adapts the activity's scanned product list to rows that show the barcode, a name or status, a
 * product image, and remove and retry controls. The list is held by reference, so a removal here
 * changes the activity's list directly. A row's state comes from the product name. An empty name
 * means the lookup is pending, and 'Not found' or 'No connection' shows a retry icon. Any other
 * name is displayed and its image is loaded. Retry casts the context to BarcodeScannerActivity and
 * starts a new lookup, whose result comes back through the activity's notifyDataSetChanged.
 */
package com.tordabex.products.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.Logger;
import com.tordabex.products.ProductModel;

import java.util.List;

class ProductListAdapter extends BaseAdapter {

    private Context context;
    private List<ProductModel> products;
    private LayoutInflater inflater;

    ProductListAdapter(Context context, List<ProductModel> products) {
        this.context = context;
        this.products = products;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are recycled: child views are looked up once per inflated row and cached in a
        // ViewHolder stored as the view's tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_barcode_list, parent, false);
            holder = new ViewHolder();
            holder.barcodeText = (TextView) view.findViewById(R.id.barcode);
            holder.nameText = (TextView) view.findViewById(R.id.name);
            holder.removeButton = (ImageButton) view.findViewById(R.id.remove);
            holder.productImage = (ImageView) view.findViewById(R.id.product_image);
            holder.spinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
            holder.refreshLoader = (ProgressBar) view.findViewById(R.id.refresh_loader);
            holder.refreshImage = (ImageView) view.findViewById(R.id.refresh_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.barcodeText.setText(products.get(position).getBarcode());
        // The listener captures the position at bind time; it removes from the shared list and
        // refreshes, which rebinds every row with its new position.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                products.remove(position);
                notifyDataSetChanged();
            }
        });
        String productName = products.get(position).getProduct_name();


        // Shows the loading spinner at once; the row returns to a result state when the activity
        // receives the lookup result and refreshes the adapter.
        View.OnClickListener refreshImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BarcodeScannerActivity) context).getProductLookup().lookupProduct(products.get(position).getBarcode());
                holder.refreshLoader.setVisibility(View.VISIBLE);
                holder.refreshImage.setVisibility(View.INVISIBLE);
            }
        };


        // An empty name means the lookup is in progress, so the spinner shows and any image left
        // from a recycled row is cleared.
        if (productName.isEmpty()) {
            holder.nameText.setText("");
            holder.refreshLoader.setVisibility(View.VISIBLE);
            holder.refreshImage.setVisibility(View.INVISIBLE);
            holder.productImage.setImageDrawable(null);

        } else if (productName.equals("Not found")) {
            holder.nameText.setText(context.getResources().getString(R.string.product_not_found));
            holder.refreshImage.setVisibility(View.VISIBLE);
            holder.refreshLoader.setVisibility(View.INVISIBLE);
            holder.refreshImage.setOnClickListener(refreshImageListener);
            holder.productImage.setImageDrawable(null);

        } else if (productName.equals("No connection")) {
            holder.nameText.setText(context.getResources().getString(R.string.conn_error_no_internet));
            holder.refreshImage.setVisibility(View.VISIBLE);
            holder.refreshLoader.setVisibility(View.INVISIBLE);
            holder.refreshImage.setOnClickListener(refreshImageListener);
            holder.productImage.setImageDrawable(null);
        } else {
            holder.nameText.setText(productName);
            holder.barcodeText.setText(products.get(position).getBarcode());
            holder.refreshLoader.setVisibility(View.INVISIBLE);
            holder.refreshImage.setVisibility(View.INVISIBLE);
            // Only a resolved product loads its image.
            loadProductImage(products.get(position).getProduct_image(), holder.productImage, holder.spinner);
        }

        return view;
    }



    /**
     * Without a URL, the spinner is hidden and a placeholder drawable is shown. Otherwise
     * ButtonUtils loads the image, and on completion, with or without an exception, the spinner is
     * hidden and the image made visible.
     */
    private void loadProductImage(String url, final ImageView productImage, final ProgressBar spinner) {
        Logger.log("Load Image");
        if (url == null) {
            spinner.setVisibility(View.GONE);
            productImage.setImageResource(R.drawable.ic_image_holder);
        } else {
            ButtonUtils.loadImage(context, url, spinner, productImage, new FutureCallback<ImageView>() {
                @Override
                public void onCompleted(Exception e, ImageView result) {
                    spinner.setVisibility(View.GONE);
                    productImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Caches one row's child views so that getView does not search the layout on every bind.
     */
    static class ViewHolder {
        TextView barcodeText;
        TextView nameText;
        ImageButton removeButton;
        ImageView productImage;
        ProgressBar spinner;
        ProgressBar refreshLoader;
        ImageView refreshImage;
    }

}
