/*
 * Lists the in-app billing products on a preference screen and runs their purchase. onCreate
 * registers the fragment with the hosting PreferencesActivity, creates the BillingProducts helper
 * and starts its asynchronous setup. When setup succeeds, the inventory query fills the adapter
 * that onCreateView created, sorts it by title, then replaces the progress bar with the list or
 * the empty view. A list tap records the item and passes its SKU to the host activity; purchase()
 * launches the flow for the recorded item with request code 10001. The host routes that result
 * back through handleActivityResult to mPurchaseFinishedListener, and the late callbacks stop
 * early once onDestroy has nulled the helper.
 */
package com.tordabex.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.RequestPermissionPreferenceActivity;
import com.tordabex.in_app_billing.BillingException;
import com.tordabex.in_app_billing.BillingManager;
import com.tordabex.in_app_billing.BillingProduct;
import com.tordabex.in_app_billing.BillingProducts;
import com.tordabex.in_app_billing.BillingResult;
import com.tordabex.in_app_billing.ProductAdapter;
import com.tordabex.in_app_billing.ProductItem;
import com.tordabex.in_app_billing.Purchase;
import com.tordabex.utils.Logger;
import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

import java.util.Comparator;
import java.util.Map;

public class InAppProductsFragment extends PreferenceFragment {

	/**
	 * Screen name sent to the analytics tracker once, in onCreate.
	 */
	private static final String GA_SCREEN_NAME = "In-App Products Screen";
	Activity mActivity;
	/**
	 * Null before onCreate and again after onDestroy; the billing callbacks and the host activity
	 * test for null instead of assuming the fragment is still alive.
	 */
	private BillingProducts mInAppBillingHelper;
	private PreferenceController mPreferenceController;

	/**
	 * Created in onCreateView and refilled from scratch on each successful inventory query.
	 */
	private ArrayAdapter<ProductItem> adapter;
	/**
	 * Item from the last list tap; purchase() takes no argument and reads this instead.
	 */
	private ProductItem mSkuUiClicked;

	private TextView mEmptyView;
	private ProgressBar mProgressBar;
	private ListView mListView;
	/**
	 * What setListShown last applied, so that repeated calls with the same value do nothing; it
	 * starts false.
	 */
	private boolean listShown;

	// Listener that's called when the inventory query finishes
	private BillingProducts.OnInventoryListener mGotInventoryListener = new BillingProducts.OnInventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, BillingManager inventory) {
			Timber.i("Query inventory finished.");

			// A null helper means the fragment was destroyed while the query ran, but the progress
			// bar is still dismissed.
			if(mInAppBillingHelper == null) {
                setListShown(true);
                return;
            }

            // On failure the adapter keeps whatever it held, so an empty adapter leads
            // setListShown to show the empty view.
            if(result.isFailure()) { //failure
                Timber.w("Failed to query inventory" + result);
                setListShown(true);
                return;
            }

            Timber.i( "Query inventory was successful.");

            // Auto-notify is off so that clear, each add and the sort do not each redraw the list;
            // the single notifyDataSetChanged below publishes the result.
            adapter.setNotifyOnChange(false);
            adapter.clear();

            boolean emptyCollection = true;
            // Each product becomes one item, paired with its purchase token when the inventory
            // holds a purchase for that SKU; for example, two products with one bought give two
            // items, one of them with a token and one with null.
            for(Map.Entry<String, BillingProduct> i : inventory.getProducts().entrySet()) {

                emptyCollection = false;
                String sku = i.getKey();
                BillingProduct product = i.getValue();

                Purchase purchase = inventory.getPurchase(sku);
                adapter.add(ProductItem.create(product, purchase != null ? purchase.getToken() : null));
            }

            // The sort is skipped when the inventory returned no products.
            if(!emptyCollection) {
                adapter.sort(new ProductComparator());
            }

            adapter.notifyDataSetChanged();
            // The adapter is filled by now, so setListShown picks the list when it has rows and
            // the empty view when it has none.
            setListShown(true);
		}
	};
	
	// Callback for when a purchase is finished
    
	private com.tordabex.in_app_billing.BillingProducts.OnPurchaseFinishedListener mPurchaseFinishedListener = new BillingProducts.OnPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {

			Logger.log("Purchase finished: " + result + ", purchase: " + purchase);
			// The helper was disposed before the result arrived, so the purchase cannot be
			// confirmed here.
			if(mInAppBillingHelper == null) {
				showToast(R.string.in_app_product_cannot_get_purchase);
				return;
			}
			
			if (result.isFailure()) {
                Timber.w("Error purchasing: " + result);
				// The billing result's own message is shown to the user as the error text.
				showToast(result.getMessage());
				return;
			}
            Timber.i( "Purchase successful.");

			// An analytics failure is only logged, so it can never keep onPurchased from running.
			try {
				MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
					    .setCategory("In-App Products")
					    .setAction("Disable Ads purchased").build());
			} catch (Exception e) {
				Timber.e(e);
			}
			
			onPurchased();
		}
	};
	/**
	 * Confirms the purchase to the user, stores "disabled_ads" as true and sets the application's
	 * lock flag.
	 */
	private void onPurchased() {
		showToast(R.string.msg_thank_you_for_purchase);
		mPreferenceController.putBoolean("disabled_ads", true);
		MainApp.getInstance().setAppLocked(true);
	}
	
	/**
	 * Read by PreferencesActivity.onActivityResult to hand purchase results to the billing helper.
	 */
	public BillingProducts getInAppBillingHelper() {
		return mInAppBillingHelper;
	}

    /**
     * Guards every toast so that none is shown once the fragment is no longer attached to an
     * activity.
     */
    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a PreferencesActivity; with any other activity the following cast
		// throws ClassCastException.
		mActivity = getActivity();
		((PreferencesActivity) mActivity).setInAppFragment(this);

		try {
			MainApp.getInstance().getTracker().setScreenName(GA_SCREEN_NAME);
			MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			Timber.e(e);
		}
		
		// The helper must exist before startSetup; its setup callback then starts the inventory
		// query.
		mInAppBillingHelper = new BillingProducts(mActivity);
		mPreferenceController = new PreferenceController(mActivity);
		
		Timber.i( "Starting setup.");
		mInAppBillingHelper.startSetup(new BillingProducts.InventoryListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				Timber.i( "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Timber.i( "Problem setting up in-app billing" + result);
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (mInAppBillingHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
                Timber.i( "Setup successful. Querying inventory.");
				// If another asynchronous operation is already running, the BillingException is
				// only logged and nothing calls setListShown for this attempt.
				try {
					mInAppBillingHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (BillingException e) {
                    Timber.e("Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // The layout must provide the platform list, progress and empty ids that the next lines
        // look up.
        View view = inflater.inflate(R.layout.pref_purchase_layout, container, false);

        mListView = (ListView)view.findViewById(android.R.id.list);
        
        mProgressBar = (ProgressBar)view.findViewById(android.R.id.progress);
        mEmptyView = (TextView)view.findViewById(android.R.id.empty);

        adapter = new ProductAdapter(inflater.getContext()) ;

        mListView.setAdapter(adapter);
        // The click listener only records the item and defers the purchase to the host activity.
        mListView.setOnItemClickListener(new ProductClickListener());

        return view;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

        // Nulling the field after dispose is what the late callbacks and the host activity check.
        if (mInAppBillingHelper != null) {
            mInAppBillingHelper.dispose();
            mInAppBillingHelper = null;
        }
	}
	
	public void purchase() {
        // Requires a prior list tap to have set mSkuUiClicked; an item that is already owned is
        // not bought again.
        if(mSkuUiClicked.isOwned()) {
            showToast(R.string.error_item_already_owned);
            return;
        }

        final BillingProduct product = mSkuUiClicked.getProduct();
		try {
			// Uses request code 10001 and an empty payload; the result comes back through the
			// host's onActivityResult.
			mInAppBillingHelper.launchPurchaseFlow(mActivity, product.getSku(), product.getType(), 10001, mPurchaseFinishedListener, "");
		} catch (BillingException e) {
			Timber.e(e);
		}
	}
	
	/**
     * Control whether the list is being displayed.  You can make it not displayed if you are waiting
     * for the initial data to show in it.  During this time an indeterminant progress indicator will
     * be shown instead.
     * 
     * @param shown Whether the list is being displayed.
     * @param animate Whether the state change should be animated.
     */
    public void setListShown(boolean shown, boolean animate) {
        // Repeated calls with the same value are ignored; for example, a second setListShown(true)
        // changes nothing.
        if (listShown == shown) {
            return;
        }
        listShown = shown;
        if (shown) {
            View target;
        	// When showing, a list with at least one row is revealed, and with zero rows the empty
        	// view is revealed.
        	if(mListView.getCount() > 0) {
        		target = mListView ;
        	} else {
        		target = mEmptyView;
        	}

            if (animate) {
                mProgressBar.startAnimation(AnimationUtils.loadAnimation(mActivity,
                        android.R.anim.fade_out));
                target.startAnimation(AnimationUtils.loadAnimation(mActivity,
                        android.R.anim.fade_in));
            }

            mProgressBar.setVisibility(View.GONE);
            target.setVisibility(View.VISIBLE);
        } else {
            View target;
        	// When hiding, the list is hidden if it is visible and the empty view otherwise, with
        	// the progress bar taking its place.
        	if(mListView.getVisibility() == View.VISIBLE) {
        		target = mListView ;
        	} else {
        		target = mEmptyView;
        	}

            if (animate) {
                mProgressBar.startAnimation(AnimationUtils.loadAnimation(mActivity,
                        android.R.anim.fade_in));
                target.startAnimation(AnimationUtils.loadAnimation(mActivity,
                        android.R.anim.fade_out));
            }

            mProgressBar.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden view's space in the layout.
            target.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Control whether the list is being displayed.  You can make it not displayed if you are waiting
     * for the initial data to show in it.  During this time an indeterminant progress indicator will
     * be shown instead.
     * 
     * @param shown Whether the list is being displayed.
     */
    public void setListShown(boolean shown) {
        // Animated by default.
        setListShown(shown, true);
    }

    public void showToast(int messageId) {
        if(isFragmentUIActive()) {
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(String message) {
        if(isFragmentUIActive()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private class ProductComparator implements Comparator<ProductItem> {
        @Override
        public int compare(ProductItem lhs, ProductItem rhs) {
            // Titles are compared by String.compareTo, which is case-sensitive, so "Zeta" sorts
            // before "alpha".
            return lhs.getProduct().getTitle().compareTo(rhs.getProduct().getTitle());
        }
    }

    private class ProductClickListener  implements AdapterView.OnItemClickListener  {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            ProductItem item = adapter.getItem(i);
            // A null item is ignored; otherwise it is stored before the host is asked, so that
            // purchase() finds it.
            if (item != null) {
                mSkuUiClicked = item;
                ((RequestPermissionPreferenceActivity)mActivity).requestPurchase(adapter.getItem(i).getProduct().getSku());
            }
        }
    }
}
