/*
 * Binds the presenter's combination list to swipeable rows and opens a combination's edit screen.
 * The adapter keeps no copy of the data: its item count and rows read the presenter's list on each
 * call, so changes made by the presenter appear after its notify calls. Clicks on a row or on its
 * swipe actions close any open swipe and pass the view and the row's position to the
 * ItemClickListener, which tells the targets apart by the view. Editing wraps the combination, its
 * position, the product's images and the presenter in one object for the edit screen.
 */
package com.tordabex.products.edit.combination.ui;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.products.edit.combination.ItemClickListener;
import com.tordabex.products.edit.combination.model.Combination;
import com.tordabex.products.edit.combination.model.CombinationItemParcelableObject;
import com.tordabex.products.edit.combinations.CombinationEditFragment;
import com.tordabex.ui.base.BasePresenter;

/**
 * Rows of the combination list. Swiping a row shows its "default" and "delete" actions; taps on
 * them and on the row itself go to the click listener with the row's position.
 */
public class CombinationAdapter extends RecyclerSwipeAdapter<CombinationAdapter.ViewHolder> {

    private CombinationPresenter presenter;
    private Activity activity;
    private ItemClickListener itemClickListener;

    public CombinationAdapter(BasePresenter presenter, Activity activity, ItemClickListener itemClickListener) {
        // The presenter is cast at construction, so any BasePresenter other than a
        // CombinationPresenter fails here.
        this.presenter = (CombinationPresenter) presenter;
        this.activity = activity;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Opens the edit screen of the combination at position, in the detail pane on a tablet.
     */
    public void editCombination(int position) {
        // The presenter goes along with the data so the edit screen can hand back the edited
        // combination through updateCombination at this same position.
        CombinationItemParcelableObject item = new CombinationItemParcelableObject(
                presenter.getCombinations().get(position), position,
                presenter.getProductObject().getEditObject().getImages(), presenter);
        if (activity instanceof TwoPaneActivity) {
            ((TwoPaneActivity) activity).openScreen(777, item);
        } else {
            CombinationEditFragment fragment = new CombinationEditFragment();
            fragment.bind(item);
            ((OnePaneActivity) activity).showFragment("ProductCombinationEditFragment", fragment);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id, which the swipe item manager looks up in the
        // row view.
        return R.id.swipe;
    }

    @Override
    public int getItemCount() {
        return presenter.getCombinations().size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_combination, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Combination combination = presenter.getCombinations().get(position);
        holder.name.setText(combination.getName());
        holder.quantity.setText(activity.getString(R.string.combination_quantity, combination.getQuantity()));
        holder.defaultMark.setVisibility(combination.isDefault() ? View.VISIBLE : View.GONE);
        // The swipe manager tracks open and closed state by position, so a recycled view does not
        // show another row's open actions.
        mItemManger.bindView(holder.itemView, position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView name;
        private TextView quantity;
        private View defaultMark;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.combinationName);
            quantity = itemView.findViewById(R.id.combinationQuantity);
            defaultMark = itemView.findViewById(R.id.combinationDefault);
            // The default action, the delete action and the row body share one listener, which
            // forwards the tapped view so the receiver can tell the three apart.
            itemView.findViewById(R.id.defaultCombinationLayout).setOnClickListener(this);
            itemView.findViewById(R.id.deleteCombinationLayout).setOnClickListener(this);
            itemView.findViewById(R.id.itemCombinationContainer).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row that is being removed or moved has no adapter position, and a tap on it is
            // ignored.
            if (position != RecyclerView.NO_POSITION) {
                // Open swipes are closed before the click is handled, so no row is left showing
                // its actions after a delete or a default change.
                mItemManger.closeAllItems();
                itemClickListener.onItemClick(v, position);
            }
        }
    }
}
