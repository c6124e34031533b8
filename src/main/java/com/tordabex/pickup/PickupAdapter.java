/*
 * Extends the product list with pickup input. Tapping a card that still has quantity left opens a
 * quantity field, and the apply button or the editor action subtracts the typed number from that
 * item. Each bind reattaches the card, text and editor listeners to the recycled holder, so they
 * act on whichever model is tagged on the holder's view at that moment. After an apply the row is
 * rebound. When the item reaches "0" and every item in the list is "0", the fragment tagged
 * order_products_list_pickup is told.
 */
package com.tordabex.pickup;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import timber.log.Timber;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.orders.details2.OrderDetailsFragment;
import com.tordabex.products.ProductModel;
import com.tordabex.utils.InputMethodUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class PickupAdapter extends ProductListAdapter {

    /**
     * Remembers the watcher attached to each quantity field so a rebind can detach it. Weak keys
     * let entries vanish once a field is no longer referenced.
     */
    private final Map<TextView, TextWatcher> qtyWatchers = new WeakHashMap<>();

    public PickupAdapter(Activity activity, ArrayList<ProductModel> items) {
        super(activity, items);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        setupCardClick(holder);
        setupQtyInput(holder);
        setupApplyButton(holder);
    }

    private void setupCardClick(final ProductViewHolder holder) {
        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductModel model = (ProductModel) holder.itemView.getTag();
                if ("0".equals(model.getQtyTake())) {
                    return;
                } // already taken

                // Toggles the editor: opening focuses the field and shows the keyboard, and
                // closing clears the typed text and hides the keyboard.
                if (holder.editQtyContainer.getVisibility() != View.VISIBLE) {
                    holder.editQtyContainer.setVisibility(View.VISIBLE);
                    holder.qtyTakenInput.requestFocus();
                    InputMethodUtils.showKeyboard(activity, holder.qtyTakenInput);
                } else {
                    holder.editQtyContainer.setVisibility(View.GONE);
                    holder.qtyTakenInput.setText("");
                    InputMethodUtils.hideKeyboard(activity, holder.qtyTakenInput.getWindowToken());
                }
            }
        });
    }

    private void setupApplyButton(final ProductViewHolder holder) {
        holder.qtyTakenApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPickup(holder);
            }
        });
    }

    private void setupQtyInput(final ProductViewHolder holder) {
        // Without removing the previous watcher, each rebind of a recycled holder would add
        // another, and the old ones would keep firing.
        TextWatcher oldWatcher = qtyWatchers.remove(holder.qtyTakenInput);
        if (oldWatcher != null) {
            holder.qtyTakenInput.removeTextChangedListener(oldWatcher);
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field disables apply, so applyPickup clearing the text also disables
                // the button again.
                holder.qtyTakenApplyButton.setEnabled(s.length() > 0);
            }
        };
        qtyWatchers.put(holder.qtyTakenInput, watcher);
        holder.qtyTakenInput.addTextChangedListener(watcher);

        holder.qtyTakenInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Applies on an Enter key event or on action id 6. Returning false leaves the
                // event unconsumed, so default handling still runs.
                if ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        || (6 == actionId)) {
                    applyPickup(holder);
                }

                return false;
            }
        });
    }

    private void applyPickup(ProductViewHolder holder) {
        ProductModel model = (ProductModel) holder.itemView.getTag();
        if (!holder.qtyTakenInput.getText().toString().isEmpty()) {
            try {
                // Input that doesn't fit an int, such as 99999999999, throws NumberFormatException
                // and is reported by a toast instead of changing the item.
                int toDecrease = Integer.parseInt(holder.qtyTakenInput.getText().toString());
                model.reduceQtyTake(toDecrease);
            } catch (NumberFormatException e) {
                Timber.e(e);
                Toast.makeText(activity, R.string.products_list_pickup_too_large_number, Toast.LENGTH_SHORT).show();
            }
        }

        // The editor is closed and cleared whether or not the parse succeeded. The row is then
        // rebound so the new remaining quantity shows.
        holder.editQtyContainer.setVisibility(View.GONE);
        holder.qtyTakenInput.setText("");
        notifyItemChanged(holder.getAdapterPosition());

        InputMethodUtils.hideKeyboard(activity, holder.qtyTakenInput.getWindowToken());

        // The whole list is checked only once this item itself has reached "0".
        if ("0".equals(model.getQtyTake())

            && allItemsTaken(items)) {
            final OrderDetailsFragment listFragment = (OrderDetailsFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag("order_products_list_pickup");

            if (listFragment != null) {
                listFragment.onAllItemsTaken();
            }
        }
    }
}
