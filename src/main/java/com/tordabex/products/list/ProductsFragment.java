/*
 * Shows a paged product list with a toolbar switch between all products and ordered products,
 * leaving loading, sorting, filtering and grouping to ProductsPresenter and mirroring its state in
 * menu items and buttons. onCreateView sets up billing and inflates the layout. onViewCreated then
 * creates the presenter and binds the adapter to the presenter's own product list.
 * onCreateOptionsMenu builds toolbar controls that call back into the presenter. Adding a product
 * needs a completed purchase: otherwise a dialog lists the products for sale, the host activity
 * runs a PIN check, setupBilling launches the purchase flow, and purchaseListener records
 * analytics and opens the add screen.
 */
package com.tordabex.products.list;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.in_app_billing.BillingException;
import com.tordabex.in_app_billing.BillingManager;
import com.tordabex.in_app_billing.BillingProducts;
import com.tordabex.in_app_billing.BillingResult;
import com.tordabex.in_app_billing.BillingProduct;
import com.tordabex.in_app_billing.ProductItem;
import com.tordabex.in_app_billing.Purchase;
import com.tordabex.utils.Logger;
import com.tordabex.utils.RestrictionMessageHelper;
import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.presta.ProductEditFragmentPresta;
import android.support.v7.widget.DividerItemDecoration;
import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class ProductsFragment extends BaseFragment implements ProductListView {
	private TextView typeView;



	/**
	 * Created in onCreateView. setupBilling and queryInventory use it to launch the purchase flow.
	 */
	private BillingProducts billingHelper;

	/**
	 * Local copy of the ordered/all mode. It is pushed into the presenter each time the toolbar
	 * menu is built, so it survives a rebuilt menu.
	 */
	private boolean orderedMode;

	private TextView countView;



	private FloatingActionButton addFab;
	private View addProductView;

	private MenuItem groupByProductItem;

	/**
	 * Bound to the presenter's products list itself, so the notify calls below index into that
	 * same list.
	 */
	private ProductListAdapter adapter;

	/**
	 * Toolbar menu stored by onCreateOptionsMenu. setEmptyVisible looks items up in it, so it must
	 * be set before that method runs.
	 */
	Menu menu;

	/**
	 * Product picked in the purchase dialog. setupBilling does nothing while it is null, and
	 * queryInventory and purchaseListener read it.
	 */
	private BillingProduct selectedSku;

    /**
     * The module version check with 5010 must pass before the editor opens, or an upgrade dialog
     * is shown instead. One-pane pushes a new edit fragment bound to a model whose product id is
     * -1. Two-pane opens screen 9 with an empty model and clears the list selection.
     */
    private void startAddProduct() {
        ModuleUpdateChecker moduleUpdateChecker = ModuleUpdateChecker.getInstance();
        if (!moduleUpdateChecker.isModuleSupported(5010)) {
            moduleUpdateChecker.showUpgradeDialog(getActivity(),
                    getActivity(),
                    5010);
            return;
        }
        if (!MainApp.getInstance().isTwoPane()) {
            ProductEditFragmentPresta prodEditFragment =
                    new ProductEditFragmentPresta();
            ProductModel model = new ProductModel();
            model.setProduct_id(-1L);
            prodEditFragment.bind(model);
            ((OnePaneActivity) getActivity()).showFragment("productAddFragment", prodEditFragment);
        }
        else {
            ((TwoPaneActivity) getActivity()).openScreen(9, new ProductModel());
            adapter.clearSelection();
        }
    }

	/**
	 * Despite its name, this launches the purchase flow for selectedSku with request code 1009.
	 * The outcome arrives in purchaseListener, and a BillingException is only logged.
	 */
	private void queryInventory() {
		try {
			billingHelper.launchPurchaseFlow(getActivity(), selectedSku.getSku(),
					selectedSku.getType(), 1009,
					purchaseListener, "");

		} catch (BillingException e) {
            Timber.e(e);
		}
	}

    /**
     * The thank-you message is shown only while the fragment is attached; the add-product flow
     * then starts right away.
     */
    private void onPurchaseSuccess() {
		if (getActivity() != null)
			showMessage(getActivity().getResources().getString(R.string.msg_thank_you_for_purchase));

        startAddProduct();
    }

    /**
     * Offers at most two products, the primary and the secondary SKU, and skips any the billing
     * manager does not return. With no billing manager no dialog appears. A pick only stores
     * selectedSku and asks the host activity for a PIN check; the purchase itself is launched
     * later by setupBilling.
     */
    private void showPurchaseDialog() {
        final BillingManager billingManager = MainApp.getInstance().getBillingManager();
        if (billingManager == null) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_item);

        final List<BillingProduct> items = new ArrayList<>();

        BillingProduct sku = billingManager.getProduct(BillingProducts.getPrimarySku());
		if (sku != null) {
			RestrictionMessageHelper
					.showEditRestrictionMessage(context, sku);
			items.add(sku);
		}
		sku = billingManager.getProduct(BillingProducts.getSecondarySku());
		if (sku != null) {
			RestrictionMessageHelper
					.showEditRestrictionMessage(context, sku);
			items.add(sku);
		}

		builder.setAdapter( new SkuAdapter(this, items),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
                        // which indexes the same list the SkuAdapter shows, so the row position
                        // maps straight to the product.
                        BillingProduct sku = items.get(which);
						if (sku != null) {
							selectedSku = sku;
							((RequestPermissionPinCompatActivity)getActivity()).checkPinForPurchase();
                        }
                    }
                });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    public BillingProducts getBillingHelper() {
        return billingHelper;
    }

    /**
     * filterItem and groupByProductItem are assigned in onCreateOptionsMenu, so these show/hide
     * helpers, called from the presenter's onOrderedChanged, need the menu built first.
     */
    public void hideFilterItem() {
		filterItem.setVisible(false);
    }

    public void hideGroupByProductItem() {
		groupByProductItem.setVisible(false);
    }

    public void hideAddButton() {
		addButton.setVisibility(View.GONE);
    }

    /**
     * Setup success leads to queryInventory, which starts the purchase; setup failure is logged
     * and stops there. If startSetup throws IllegalStateException, the exception is logged and the
     * purchase flow is launched anyway on the helper set up in onCreateView.
     */
    public void setupBilling() {
        if (selectedSku == null) {
            return;
        }
		try {
			billingHelper.startSetup(new BillingProducts.InventoryListener() {
                @Override
				public void onSetupFinished(BillingResult result) {
                    if (!result.isSuccess()) {
                        Timber.w("Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Success
                    Timber.i("Setup successful. Querying inventory.");
                    queryInventory();
                }
            });
		} catch(IllegalStateException e) {
            Timber.e(e);
			queryInventory();
		}
    }

	public void showFilterItem() {
		filterItem.setVisible(true);
    }

    public void showGroupByProductItem() {
        groupByProductItem.setVisible(true);
    }

    public void showAddButton() {
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * The presenter is created only in onViewCreated, so a call before that updates just the local
     * flag.
     */
    public void setOrdered(boolean ordered) {
		orderedMode = ordered;
		if (presenter != null)
			((ProductsPresenter)presenter).setOrdered(ordered);
    }

	/**
	 * The add-product view is hidden in ordered mode. The static
	 * ParentActivity.dashboardFragmentTag records which list variant is current.
	 */
	public void applyOrderedMode(boolean ordered){
		addProductView.setVisibility(ordered?View.GONE:View.VISIBLE);
		if (ordered)
			ParentActivity.dashboardFragmentTag = "productsOrderedFragment";
		else
			ParentActivity.dashboardFragmentTag = "productsFragment";
	}

	@Override
	public void reloadIfNotEmpty() {
		// Called by the presenter after a parsed page in two-pane layout; it restores the
		// highlighted row only when there are rows.
		if (adapter != null && adapter.getItemCount() > 0) {
			adapter.showSelected();
		}
	}

	@Override
	public void notifyItemRemoved() {
		// Called right after the presenter drops the trailing loading placeholder from its list.
		adapter.notifyItemRemoved(((ProductsPresenter)presenter).getProducts().size() - 1);
	}

	@Override
	public void setProgressVisible(boolean visible) {
		// Despite its name, presenter.setOrdered calls this to move the toolbar switch to the
		// given mode. setChecked fires the switch listener only when the state really changes,
		// which in turn calls onOrderedChanged and a refresh.
		if (orderedSwitch != null)
			orderedSwitch.setChecked(visible);
	}

	/**
	 * Row adapter for the purchase dialog. It holds the fragment through a WeakReference and
	 * dereferences it only when a new row must be inflated.
	 */
	private static class SkuAdapter extends ArrayAdapter<BillingProduct> {

        private WeakReference<ProductsFragment> activityRef;

		/**
		 * Caches the three row TextViews so findViewById runs once per inflated row rather than on
		 * every bind.
		 */
		private static final class SkuViewHolder {
            private TextView titleView;
            private TextView descriptionView;
            private TextView priceView;

			private static SkuViewHolder create(View v) {
				SkuViewHolder holder = new SkuViewHolder();
				holder.titleView = (TextView) v.findViewById(R.id.sku_title);
				holder.descriptionView = (TextView) v
						.findViewById(R.id.sku_description);
				holder.priceView = (TextView) v.findViewById(R.id.sku_price);
				return holder;
			}

			public void bind(BillingProduct sku) {
				titleView.setText(ProductItem.getTitle(sku));
				descriptionView.setText(sku.getDescription());
				priceView.setText(sku.getPrice());
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView already carries its holder in the tag; only a missing view is
			// inflated and tagged. A null item leaves the row as it was.
			View v = convertView;
			SkuViewHolder holder = null;
			if (v != null) {
				holder = (SkuViewHolder) v.getTag();
			} else {
				LayoutInflater inflater = LayoutInflater.from(activityRef.get()
                        .getActivity().getApplicationContext());
				v = inflater.inflate(R.layout.listview_sku_item, parent, false);

				holder = SkuViewHolder.create(v);
				v.setTag(holder);
			}

            BillingProduct p = getItem(position);

			if (p != null) {
				holder.bind(p);
			}

			return v;
		}

		/**
		 * Needs the fragment attached, since its activity supplies the application context for the
		 * adapter.
		 */
		private SkuAdapter(ProductsFragment activity,
						   List<BillingProduct> skus) {
			super(activity.getActivity().getApplicationContext(),
					R.layout.listview_sku_item, skus);
			this.activityRef = new WeakReference<>(activity);
		}
	}

    /**
     * A failed purchase shows the result message and stops. On success an analytics event named
     * after selectedSku is sent; any exception from tracking is logged so it cannot block
     * onPurchaseSuccess.
     */
    private BillingProducts.OnPurchaseFinishedListener purchaseListener
            = new BillingProducts.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase)
        {
            Logger.log("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
			showMessage(result.getMessage());
                return;
            }

            Timber.i("Purchase successful.");

		    // track purchase in analytics
            try {
			MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("In-App Products")
					.setAction(selectedSku.getName() + " purchased")
					.build());
            } catch (Exception e) {
                Timber.e(e);
        }

			onPurchaseSuccess();
        }
    };

	/**
	 * Created in onCreateOptionsMenu and null until then, hence the null checks in
	 * setProgressVisible and onHiddenChanged.
	 */
	private SwitchCompat orderedSwitch;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		billingHelper = new BillingProducts(getActivity().getApplicationContext());
		// The inventory tells whether adding products is paid for and which SKUs are on sale.
		billingHelper.startSetup(result -> {
			try {
				if (result.isSuccess()) billingHelper.queryInventoryAsync((r, inventory) -> { });
			} catch (BillingException e) {
				Timber.e(e);
			}
		});

		// rootView is inflated before super.onCreateView runs, and that call's return value is
		// ignored in favour of rootView.
		rootView = inflater.inflate(R.layout.fragment_products_list,
				container, false);

		typeView = (TextView) rootView.findViewById(R.id.type_products);

        connectionName = (TextView) rootView.findViewById(R.id.connection_name);

		countView = (TextView) rootView.findViewById(R.id.count);

        addFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        addFab.setVisibility(View.VISIBLE);

		addProductView = rootView.findViewById(R.id.addProductButton);
		addProductView.setVisibility(View.VISIBLE);
		addProductView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a completed purchase the tap opens the purchase dialog instead of the
				// editor.
				if (!BillingProducts.isPurchased()) {
					showPurchaseDialog();
					return;
				}


                startAddProduct();
			}
		});

		// This layout manager is replaced by a new one in onViewCreated.
		layoutManager = new LinearLayoutManager(getActivity());
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			((ParentActivity)getActivity()).drawerMenu.setCheckedItem(R.id.item_products);

			// The presenter starts only if nothing was loaded, so returning to the fragment keeps
			// the existing list. Ordered mode is refreshed below regardless.
			if (!presenter.isLoaded()) {
				presenter.start();
			}

            if (MainApp.getInstance().isTwoPane())
                adapter.showSelected();
            else {
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getApplicationContext().getResources().getString(
                        R.string.title_products));
            }

			if (orderedSwitch != null && orderedSwitch.isChecked()) {
				ParentActivity.dashboardFragmentTag = "productsOrderedFragment";
				presenter.refresh();
			}
			else
				ParentActivity.dashboardFragmentTag = "productsFragment";

            // The connection check must come before orderStatuses is read. "-1" is the same
            // no-status-chosen value that the presenter refuses to load with.
            if (MainApp.getInstance().getCurrentConnection() == null) {
                return;
            }
            if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1") && (orderedSwitch!=null && orderedSwitch.isChecked())){
                showMessage(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
            }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each handled id returns true. action_group_by_product only opens its submenu. The two
		// grouping items also get click listeners in onCreateOptionsMenu; those listeners return
		// true and so consume the click before this method sees it.
		switch (item.getItemId()) {

            case R.id.action_filter:
			presenter.openFilter();
                return true;
            case R.id.action_sorting:
			presenter.openSorting();
                return true;
            case R.id.action_ordered_products:
			((ProductsPresenter)presenter).onEmptyAction();
                return true;
            case R.id.action_refresh:
			presenter.refresh();
                return true;
            case R.id.action_group_by_product:
                return true;
            case R.id.group_by_product:
                ((ProductsPresenter) presenter).setGroupByProduct(true);
                return true;
            case R.id.group_by_order:
                ((ProductsPresenter) presenter).setGroupByProduct(false);
                return true;
        }

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The fragment's own toolbar menu is used instead of the passed menu, and it is cleared
		// first so rebuilding does not duplicate items.
		Menu toolbarMenu = toolbar.getMenu();
		toolbarMenu.clear();
		inflater.inflate(R.menu.top_menu, toolbarMenu);


		groupByProductItem = toolbarMenu.findItem(R.id.action_group_by_product);
        MenuItem groupBy = toolbarMenu.findItem(R.id.group_by_product);
        if (groupBy != null)
            groupBy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ((ProductsPresenter)presenter).setGroupByProduct(true);
                    return true;
                }
            });
        MenuItem groupByOrder = toolbarMenu.findItem(R.id.group_by_order);
        if (groupByOrder != null)
            groupByOrder.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ((ProductsPresenter)presenter).setGroupByProduct(false);
                    return true;
                }
            });

		// Filter and group-by items are visible only in ordered mode.
		filterItem = toolbarMenu.findItem(R.id.action_filter);
		filterItem.setVisible(((ProductsPresenter)presenter).isOrdered());

		groupByProductItem.setVisible(((ProductsPresenter)presenter).isOrdered());

		MenuItem orderedItem = toolbarMenu.findItem(R.id.action_ordered_products);
		if (orderedItem != null) {
			orderedItem.setVisible(true);
            View switchView = View.inflate(getActivity(), R.layout.switch_button, null);
            orderedSwitch = (SwitchCompat)switchView.findViewById(R.id.switchForActionBar);
			// The initial checked state is set before the listener is attached, so building the
			// menu does not trigger a mode change.
			orderedSwitch.setChecked(((ProductsPresenter)presenter).isOrdered());
            orderedItem.setActionView(orderedSwitch);
			orderedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					((ProductsPresenter)presenter).onOrderedChanged(isChecked);
					// The local flag is kept in step so the next menu rebuild pushes the same mode
					// back to the presenter.
					orderedMode = isChecked;
                    if (MainApp.getInstance().getCurrentConnection() == null) {
                        return;
                    }
                    if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1") && isChecked){
                        showMessage(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
                    }
                }
            });
		}
		MenuItem sortingItem = toolbarMenu.findItem(R.id.action_sorting);
        sortingItem.setVisible(true);

        MenuItem searchItem = toolbarMenu.findItem(R.id.action_search);
        if (searchItem != null) {
			searchItem.setVisible(true);
            SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
                if (searchTextView != null) {
                    searchTextView.setHint(getResources().getString(R.string.hnt_product_search_value_presta));
                    searchTextView.setTextSize(15);
                }
            }
        }

        MenuItem scanItem = toolbarMenu.findItem(R.id.action_scan_barcode);
        if (scanItem != null) {
            scanItem.setVisible(false);
        }

		// menu must be stored before setEmptyVisible below, which reads it.
		this.menu = toolbarMenu;
        super.onCreateOptionsMenu(toolbarMenu, inflater);

		((ProductsPresenter)presenter).setOrdered(orderedMode);
        setEmptyVisible(((ProductsPresenter)presenter).isGroupByProduct());
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The presenter exists only from here on, after onCreateView. The adapter then binds to
		// its getProducts() list, which the presenter fills in place.
		presenter = new ProductsPresenter(this);

		recyclerView.setHasFixedSize(false);
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		adapter = new ProductListAdapter(getActivity(), ((ProductsPresenter)presenter).getProducts(), false);
		recyclerView.setAdapter(adapter);

		// The first page is requested before the base class finishes its view setup.
		presenter.start();

		super.onViewCreated(view, savedInstanceState);

        addFab.setVisibility(View.VISIBLE);
		addFab.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                ModuleUpdateChecker moduleUpdateChecker = ModuleUpdateChecker.getInstance();
                // The FAB first needs the module version check with 5006 to pass, then the host
                // activity's PIN check for the FAB action.
                if (!moduleUpdateChecker.isModuleSupported(5006)) {
                    moduleUpdateChecker.showUpgradeDialog(getActivity(),
                            getActivity(),
                            5006);
                    return;
                }

                ((RequestPermissionPinCompatActivity)getActivity()).checkPinForFabAction();
            }
        });

		// The add button starts hidden because it is shown only in ordered mode, through the
		// presenter's onOrderedChanged.
		hideAddButton();

		if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getApplicationContext().getResources().getString(
                    R.string.title_products));
        }

		((ParentActivity) getActivity()).drawerMenu.setCheckedItem(R.id.item_products);
	}

	public void setTypeText(String text) {
		typeView.setText(text);
	}

	public void setCountText(String text) {
		countView.setText(text);
	}

	@Override
	public void refreshList() {
		// Full rebind, used after reset and after each parsed page.
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onItemAdded() {
		// The presenter has just appended a loading placeholder, so the last index is the new row:
		// for example 25 rows plus the placeholder makes size 26 and notifies index 25.
		adapter.notifyItemInserted(((ProductsPresenter)presenter).getProducts().size() - 1);
	}


	@Override
	public void setEmptyVisible(boolean visible) {
		// Despite its name, this marks which grouping item is checked: true checks group by
		// product and false checks group by order. It requires menu to be set.
		if (visible) {
			menu.findItem(R.id.group_by_order).setChecked(false);
			menu.findItem(R.id.group_by_product).setChecked(true);
		}
		else {
			menu.findItem(R.id.group_by_product).setChecked(false);
			menu.findItem(R.id.group_by_order).setChecked(true);
		}
	}
}
