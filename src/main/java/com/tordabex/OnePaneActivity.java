/*
 * Hosts the app's single-pane screens in one container and switches between them by string tag.
 * showFragment reuses or creates the fragment for a tag, hides every other known tag, shows the
 * target and appends the tag to fragmentStack. The six drawer tags clear the stack and unlock the
 * drawer. Any other tag is pushed on top and locks the drawer closed, so back and home walk the
 * stack down. The stack is saved in the instance state and restored in onCreate, and push messages
 * for the current connection are routed to order and customer fragments found by tag.
 */
package com.tordabex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.abandoned_carts.list.AbandonedCartsFragment;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.customers.list.CustomerListFragment;
import com.tordabex.dashboard.DashboardFragment;
import com.tordabex.events.ConnectionData;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.orders.list.OrdersFragment;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.barcode.BarcodeSearchFragment;
import com.tordabex.products.edit.combinations.generate.GenerateCombinationsFragment;
import com.tordabex.products.edit.combination.ui.CombinationsFragment;
import com.tordabex.products.edit.combinations.CombinationEditFragment;
import com.tordabex.products.list.ProductsFragment;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.utils.PermissionHelper;
import com.tordabex.utils.SettingsHelper;

import java.util.ArrayList;

public class OnePaneActivity extends ParentActivity {
	public ActionBarDrawerToggle drawerToggle;
	public Toolbar toolbar;
	/**
	 * Time in milliseconds of the last back press at the root screen; a second press within 2000
	 * ms of it exits.
	 */
	private long lastBackPressTime;
	/**
	 * Tags in the order they were shown; the last entry is the visible screen. Several methods
	 * read get(size() - 1), which throws if the list is empty.
	 */
	public ArrayList<String> fragmentStack = new ArrayList<>();
	FragmentManager fragmentManager;
	/**
	 * When true, the next showFragment casts its fragment to ProductsFragment and marks it
	 * ordered. The flag is cleared after every showFragment call.
	 */
	boolean reloadPending = false;
	/**
	 * Set elsewhere; posted to a Handler once the drawer has fully closed, then cleared so it runs
	 * only once.
	 */
	Runnable pendingDrawerAction;

	@Override
	public void handlePushMessage(ConnectionData data) {
		// Ignore messages that belong to another connection
		if (MainApp.getInstance().getCurrentConnection() == null
				|| data.groupId != MainApp.getInstance().getCurrentConnection().id) return;
		// The event kind arrives in storeUrl.
		switch (data.storeUrl) {
			case "order_changed":
				// Order changes go to both the details and list fragments whenever they exist,
				// even if hidden, because lookup is by tag rather than by stack top.
				if (getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment") != null) {
					((OrderDetailsFragment) getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment")).handleEvent(data);
				}

				if (getSupportFragmentManager().findFragmentByTag("ordersFragment") != null) {
					((OrdersFragment) getSupportFragmentManager().findFragmentByTag("ordersFragment")).onOrderEvent(data);
				}
				break;
			case "new_order":
				// New orders reach the list only while it is the top of the stack.
				if (fragmentStack.get(fragmentStack.size() - 1).equals("ordersFragment")) {
					((OrdersFragment) getSupportFragmentManager().findFragmentByTag("ordersFragment")).onOrderEvent(data);
				}

				break;
			case "new_customer":
				if (fragmentStack.get(fragmentStack.size() - 1).equals("customersFragment")) {
					((CustomerListFragment) getSupportFragmentManager().findFragmentByTag("customersFragment")).onCustomerEvent(data);
				}
				break;
		}
	}

	@Override
	public void requestCameraPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		// If already granted, the scanner starts at once. If the user denied before,
		// PermissionHelper shows its rationale flow; otherwise the system prompt is requested with
		// code 105.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
				PermissionHelper.requestCameraForPickup(this);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 105);
			}
		} else
			PermissionHelper.startPickupBarcodeScanner((Activity) this);
	}

	public void setReloadPending(boolean pending) {
		this.reloadPending = pending;
	}

	@Override
	public void initDrawer() {
		super.initDrawer();

		// Each item opens a top-level tag, which clears the stack inside showFragment.
		drawerMenu.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.item_abandoned_cart:
						showFragment("abandonedCartFragment", null);
						break;
					case R.id.item_customers:
						showFragment("customersFragment", null);
						break;
					case R.id.item_dashboard:
						showFragment("dashboardFragment", null);
						break;
					case R.id.item_orders:
						showFragment("ordersFragment", null);
						MainApp.getInstance().setCurrentScreen(null);
						break;
					case R.id.item_products:
						showFragment("productsFragment", null);
						break;
				}
				drawerLayout.closeDrawer(GravityCompat.START);
				// Returning false tells NavigationView not to mark the item as selected.
				return false;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Example: the stack [ordersFragment, OrderDetailsFragment, order_products_list_pickup]
		// hides the pickup fragment and removes it. showFragment("OrderDetailsFragment") then
		// appends a second OrderDetailsFragment, which the removal below drops, leaving
		// [ordersFragment, OrderDetailsFragment].
		if (fragmentStack.size() > 1) {
			int indexOfPrevious = fragmentStack.size() - 1;
			fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag(fragmentStack.get(indexOfPrevious))).commit();
			fragmentStack.remove(indexOfPrevious);
			// A null fragment makes showFragment reuse the existing instance by tag. A top-level
			// tag clears the stack and re-adds itself, leaving one entry.
			showFragment(fragmentStack.get(fragmentStack.size() - 1), null);
			// Undoes the duplicate entry that showFragment appended for a non-top-level tag.
			if (fragmentStack.size() > 1) {
				fragmentStack.remove(fragmentStack.size() - 1);
			}
		} else if (fragmentStack.size() == 1) {
			// The first press at the root shows a toast and records the time. Example: a second
			// press 1500 ms later exits, while one 2500 ms later shows the toast again.
			if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
				System.exit(0);
				finish();
				moveTaskToBack(true);
			} else {
				showToast(getResources().getString(R.string.press_to_exit));
				lastBackPressTime = System.currentTimeMillis();
			}
		}
		// Runs after any back handling so the soft keyboard does not stay open over the new
		// screen.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_pane);
		SettingsHelper.getInstance().applyLanguage();
		showInstallConnectorDialog();

		fragmentManager = getSupportFragmentManager();
		// Marks the app as in single-pane mode for code that reads MainApp.
		MainApp.getInstance().setTwoPane(false);
		drawerLayout = (DrawerLayout) findViewById(R.id.my_drawer_layout);

		initDrawer();

		PreferenceController.getInstance();

		checkConnectorVersion();

		drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout,
				toolbar,
				R.string.app_name,
				R.string.app_name
		) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				// Deferred work is posted so drawer-triggered navigation runs after the close has
				// settled.
				if (pendingDrawerAction != null) {
					new Handler().post(pendingDrawerAction);
					pendingDrawerAction = null;
				}
				setDrawerExpanded(false);
				// Fragments refresh only when the connection id differs from the last one seen.
				// With no connection the id resets to -1 and refresh is called with true.
				if (MainApp.getInstance().getCurrentConnection() != null) {
					if (lastConnectionId != MainApp.getInstance().getCurrentConnection().id) {
						lastConnectionId = MainApp.getInstance().getCurrentConnection().id;
						refreshFragments(false);
					}
					updateTitle();
				} else {
					lastConnectionId = -1;
					refreshFragments(true);
				}

				// Every visible BaseFragment's presenter is told the drawer closed.
				for (Fragment fragment : getSupportFragmentManager().getFragments()) {
					if (fragment != null && fragment.isVisible() && fragment instanceof BaseFragment) {
						((BaseFragment) fragment).getPresenter().onDrawerClosed();
					}
				}
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View view) {
				// Hides the keyboard when the drawer opens.
				final View v = activity.getCurrentFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				if (v != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				super.onDrawerOpened(view);
			}
		};
		// Keeps the toolbar icon from animating while the drawer slides.
		drawerToggle.setDrawerSlideAnimationEnabled(false);

		drawerLayout.addDrawerListener(drawerToggle);

		subscribeConnectionChanges();

		Intent intent = getIntent();
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			// Clearing the action stops the same deep link from being handled again if this intent
			// is read a second time.
			intent.setAction(null);
		}

		if (savedInstanceState != null) {
			// On recreation only the tag list is restored; the fragment manager restores the
			// fragments, so the default dashboard below is skipped.
			fragmentStack = savedInstanceState.getStringArrayList("fragments");
			return;
		} else if (savedInstanceState == null) {
			if (action != null && action.equals("open_ordersFragment")) {
				fragmentStack = new ArrayList<>();
				Fragment fragment = new OrdersFragment();
				Bundle arguments = new Bundle();
				// The argument is set only for ids above 0, and the default 0 stands for a missing
				// extra. The same rule applies to customers below.
				if (intent.hasExtra("open_order_id")) {
					int orderId = intent.getIntExtra("open_order_id", 0);
					if (orderId > 0)
						arguments.putInt("id", orderId);
				}
				fragment.setArguments(arguments);
				showFragment("ordersFragment", fragment);
				return;
			} else if (action != null && action.equals("open_customersFragment")) {
				fragmentStack = new ArrayList<>();
				Fragment fragment = new CustomerListFragment();
				Bundle arguments = new Bundle();
				if (intent.hasExtra("open_customer_id")) {
					int customerId = intent.getIntExtra("open_customer_id", 0);
					if (customerId > 0)
						arguments.putInt("id", customerId);
				}
				fragment.setArguments(arguments);
				showFragment("customersFragment", fragment);
				return;
			}
		}
		// Falls back to the dashboard only when the container holds nothing yet.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			showFragment("dashboardFragment", null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// dashboardFragmentTag holds the last shown tag. On these detail screens the home button
		// acts as back; elsewhere the drawer toggle handles it.
		if (item.getItemId() == android.R.id.home && (dashboardFragmentTag.equals("abandonedOrderDetailFragment")
				|| dashboardFragmentTag.equals("abandonedProductDetailFragment")
				|| dashboardFragmentTag.equals("productDetailsFragment")
				|| dashboardFragmentTag.equals("productEditFragment")
				|| dashboardFragmentTag.equals("OrderDetailsFragment")
				|| dashboardFragmentTag.equals("order_products_list_pickup")
				|| dashboardFragmentTag.equals("CustomerDetailsFrahment")
				|| dashboardFragmentTag.equals("productsSearchedByBarcodeFragment")
				|| dashboardFragmentTag.equals("ProductCombinationListFragment")
				|| dashboardFragmentTag.equals("ProductCombinationEditFragment")
				|| dashboardFragmentTag.equals("GenerateNewProductCombinationsFragment")
				)) {
			onBackPressed();
			return true;
		} else {
			return drawerToggle.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-showing a single top-level tag clears and re-adds it, so the stack stays at one
		// entry.
		if (fragmentStack.size() == 1) showFragment(fragmentStack.get(0), null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back under the same key in onCreate.
		outState.putStringArrayList("fragments", fragmentStack);
		super.onSaveInstanceState(outState);
	}


	/**
	 * Returns the fragment for the top tag, or null if none is added under it; it starts nothing
	 * itself.
	 */
	public Fragment startDataLoadTask() {
		FragmentManager fm = getSupportFragmentManager();
		return fm.findFragmentByTag(fragmentStack.get(fragmentStack.size() - 1));
	}

	public void showFragment(String fragmentTag, Fragment fragment) {
		SettingsHelper.getInstance().applyLanguage();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// These six are the top-level screens. They reset the stack so back from them reaches the
		// root exit logic.
		if (fragmentTag.equals("abandonedCartFragment") || fragmentTag.equals("productsFragment") || fragmentTag.equals("productsOrderedFragment") || fragmentTag.equals("customersFragment") || fragmentTag.equals("ordersFragment") || fragmentTag.equals("dashboardFragment")) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			fragmentStack.clear();
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		// Recorded for onOptionsItemSelected.
		dashboardFragmentTag = fragmentTag;

		if (fragment == null) {
			// An existing fragment is reused, keeping its state; a new one is created and added
			// only when none carries the tag.
			fragment = fragmentManager.findFragmentByTag(fragmentTag);
			if (fragment == null) {
				switch (fragmentTag) {
					case "abandonedCartFragment":
						fragment = new AbandonedCartsFragment();
						break;
					case "productsFragment":
					case "productsOrderedFragment":
						fragment = new ProductsFragment();
						break;
					case "customersFragment":
						fragment = new CustomerListFragment();
						break;
					case "ordersFragment":
						fragment = new OrdersFragment();
						break;
					case "dashboardFragment":
						fragment = new DashboardFragment();
						break;
					case "CustomerDetailsFrahment": {
						fragment = new CustomerDetailsFragment();
						break;
					}
					case "productsSearchedByBarcodeFragment": {
						fragment = new BarcodeSearchFragment();
						break;
					}
					case "ProductCombinationListFragment": {
						fragment = new CombinationsFragment();
						break;
					}
					case "ProductCombinationEditFragment": {
						fragment = new CombinationEditFragment();
						break;
					}
					case "GenerateNewProductCombinationsFragment": {
						fragment = new GenerateCombinationsFragment();
						break;
					}
				}
				transaction.add(R.id.fragment_container, fragment, fragmentTag);

			}
		} else {
			// A fragment passed by the caller is added under the tag without checking for an
			// existing one, as onCreate does for deep links.
			transaction.add(R.id.fragment_container, fragment, fragmentTag);
		}

		// The cast requires the target to be a ProductsFragment whenever the flag is set.
		if (reloadPending) {
			((ProductsFragment) fragment).setOrdered(true);
			reloadPending = false;
		}
		reloadPending = false;
		// Appended after any clear, so a top-level tag leaves a one-entry stack.
		fragmentStack.add(dashboardFragmentTag);

		// Hide runs before show in the same transaction, so the target ends visible even though
		// its own tag is also in the hide list.
		hideOtherFragments(fragmentManager, transaction);
		transaction.show(fragment);

		// Commit the transaction
		transaction.commit();
	}

	/**
	 * Hides each listed tag that is currently added. A tag not listed here stays visible
	 * underneath, and tags listed twice are hidden twice with the same effect.
	 */
	private void hideOtherFragments(FragmentManager fragmentManager, FragmentTransaction transaction) {
		if (fragmentManager.findFragmentByTag("dashboardFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("dashboardFragment"));
		if (fragmentManager.findFragmentByTag("ordersFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("ordersFragment"));
		if (fragmentManager.findFragmentByTag("productsFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("productsFragment"));
		if (fragmentManager.findFragmentByTag("customersFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("customersFragment"));
		if (fragmentManager.findFragmentByTag("abandonedCartFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("abandonedCartFragment"));
		if (fragmentManager.findFragmentByTag("productsSearchedByBarcodeFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("productsSearchedByBarcodeFragment"));


		if (fragmentManager.findFragmentByTag("abandonedDetailsFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("abandonedDetailsFragment"));
		if (fragmentManager.findFragmentByTag("abandonedProductDetailFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("abandonedProductDetailFragment"));
		if (fragmentManager.findFragmentByTag("productDetailsFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("productDetailsFragment"));
		if (fragmentManager.findFragmentByTag("abandonedOrderDetailFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("abandonedOrderDetailFragment"));
		if (fragmentManager.findFragmentByTag("productEditFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("productEditFragment"));

		if (fragmentManager.findFragmentByTag("customersFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("customersFragment"));
		if (fragmentManager.findFragmentByTag("CustomerDetailsFrahment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("CustomerDetailsFrahment"));

		if (fragmentManager.findFragmentByTag("OrderDetailsFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("OrderDetailsFragment"));
		if (fragmentManager.findFragmentByTag("order_products_list_pickup") != null)
			transaction.hide(fragmentManager.findFragmentByTag("order_products_list_pickup"));
		if (fragmentManager.findFragmentByTag("ordersFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("ordersFragment"));


		if (fragmentManager.findFragmentByTag("productsOrderedFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("productsOrderedFragment"));

		if (fragmentManager.findFragmentByTag("ProductCombinationListFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("ProductCombinationListFragment"));
		if (fragmentManager.findFragmentByTag("ProductCombinationEditFragment") != null)
			transaction.hide(fragmentManager.findFragmentByTag("ProductCombinationEditFragment"));
	}


}
