/*
 * Lists in-app products and starts purchases through a checkout object borrowed from
 * PreferencesActivity. onAttach takes the checkout. onCreate takes an inventory from it and
 * registers a CheckoutListener. onCreateView builds the list, the empty text and the progress bar,
 * then registers an InventoryListener on the inventory. Each listener object receives this
 * fragment. setListShown switches between the progress bar and either the list or the empty text.
 */
package com.PelvaVel.MobileAssistant.preferences;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.AppInitializer;
import com.PelvaVel.MobileAssistant.MainApp;
import com.PelvaVel.MobileAssistant.PreferenceController;
import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.billing.ContentLoader;
import com.PelvaVel.MobileAssistant.billing.ProductDetails;
import com.PelvaVel.MobileAssistant.billing.ProductListAdapter;

import org.a.a.a.aq;
import org.a.a.a.bn;
import org.a.a.a.bt;

public class InAppProductsFragment extends PreferenceFragment {

	ArrayAdapter adapter;
	/**
	 * Holds the last state passed to setListShown, so a repeated call with the same value returns
	 * at once. It starts false, so an early setListShown(false) does nothing.
	 */
	private boolean listShown;
	ListView listView;
	ProgressBar progressBar;
	TextView emptyView;
	View rootView;

	Activity activity;
	Context context;
	ContentLoader inAppPurchaseHelper;
	PreferenceController prefController;
	
	/**
	 * This object is owned by PreferencesActivity and assigned in onAttach, which runs before
	 * onCreate, so onCreate can already use it.
	 */
	org.a.a.a.a checkout;
	aq inventory;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast means this fragment only works inside a PreferencesActivity; any other host
		// makes it throw ClassCastException.
		checkout = ((PreferencesActivity) activity).getCheckout();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		context = getActivity();
		activity = getActivity();
		
		// Google Analytics
		try {
			MainApp.getInstance().getTracker().setScreenName(GA_MY_NAME);
	        MainApp.getInstance().getTracker().send(
	        		new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}

	    // Update language
	    new AppInitializer(context).refreshLanguage();
	    
	    inAppPurchaseHelper = new ContentLoader(context, activity);
	    prefController = new PreferenceController(context);
	    // The inventory has to be assigned here because onCreateView, which runs after onCreate,
	    // registers its listener on it.
	    inventory = checkout.f();
		checkout.a(new CheckoutListener(this));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

		rootView =  inflater.inflate(R.layout.pref_purchase_layout, container, false);

		listView = (ListView)rootView.findViewById(android.R.id.list);
		progressBar = (ProgressBar) rootView.findViewById(android.R.id.progress);
		emptyView = (TextView)rootView.findViewById(android.R.id.empty);

		adapter = new ProductListAdapter(inflater.getContext());
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener(this));
		emptyView.setText(R.string.skus_empty);

        // The listener is registered last, after the list, the empty view and the adapter fields
        // have been set on this fragment.
        inventory.a(new InventoryListener(this));

        return rootView;
	}
	
	@Override
	public void onDestroy() {
	    checkout.b();
	    super.onDestroy();
	}
	

    private void consume(String productId, final bn purchase) {
    	checkout.b(new ConsumeListener(this, productId, purchase));
    }


    /**
     * Only a product that is not yet owned goes on to the overload taking its purchaseData. An
     * owned product shows the already-owned toast, and nothing is passed to checkout.
     */
    private void purchase(ProductDetails product) {
        if (!product.isOwned())
        {
        	purchase(product.purchaseData);
        }
        else
        {
        	Toast.makeText(
        			context,
        			context.getResources().getString(R.string.error_item_already_owned),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void purchase(bt productData) {
        checkout.b(new PurchaseListener(this, productData));
    }	

    static final String GA_MY_NAME = "In-App Products Screen";


    /**
     * This one-argument form always animates the switch.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * When shown, the progress bar is hidden and either the list (if it has at least one row) or
     * the empty text is revealed. When hidden, the progress bar appears and whichever of list or
     * empty text is chosen by the list's current visibility is made invisible. For example,
     * setListShown(true) with zero rows fades in the empty text.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (listShown == shown) {
            return;
        }
        listShown = shown;
        if (shown) {
        	View emptyOrListView = listView;
        	// The row count is read at call time, so the adapter must be filled before this is
        	// called with true, or the empty text is shown instead.
        	if (listView.getCount() > 0)
        	{
        		emptyOrListView = this.listView;
        	}
        	else
        		emptyOrListView = this.emptyView;
        	
            if (animate) {
            	progressBar.startAnimation(AnimationUtils.loadAnimation(
                		activity, android.R.anim.fade_out));
            	emptyOrListView.startAnimation(AnimationUtils.loadAnimation(
                		activity, android.R.anim.fade_in));
            }
            progressBar.setVisibility(View.GONE);
            emptyOrListView.setVisibility(View.VISIBLE);
        } else {
        	View emptyOrListView = listView;
        	if (listView.getVisibility() == View.VISIBLE)
        	{
        		emptyOrListView = this.listView;
        	}
        	else
        		emptyOrListView = this.emptyView;
        	
            if (animate) {
            	progressBar.startAnimation(AnimationUtils.loadAnimation(
                		activity, android.R.anim.fade_in));
            	emptyOrListView.startAnimation(AnimationUtils.loadAnimation(
                		activity, android.R.anim.fade_out));
            }
            progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the view's space in the layout while the progress
            // bar is shown.
            emptyOrListView.setVisibility(View.INVISIBLE);
        }
    }
}
