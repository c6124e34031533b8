/*
 * Runs the tablet layout: a list column in frame one and detail frames two to five laid out in
 * panes that slide left as the user goes deeper. showScreen swaps the list fragment for a
 * top-level screen id from 0 to 6. openScreen picks a tag, frame and target level for a detail id,
 * then adds, reuses or rebuilds that fragment and asks changeLevel for the deeper level.
 * changeLevel calls animatePanes to move the panes, and on each step back it removes the detail
 * fragment and rewinds the tag. currentLevel, currentScreenId and currentScreenTag are shared
 * state read by the back key, the toolbar button, the drawer listeners and the push handler.
 * onCreate binds the panes, converts the pane width to pixels and picks the first screen from the
 * launching intent, so it must run before the other calls.
 */
package com.tordabex;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.abandoned_carts.details.AbandonedCartDetailsFragment;
import com.tordabex.abandoned_carts.list.AbandonedCartsFragment;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.customers.list.CustomerListFragment;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.dashboard.DashboardFragment;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.orders.list.OrdersFragment;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.preferences.PreferencesActivity;
import com.tordabex.products.barcode.BarcodeSearchFragment;
import com.tordabex.products.details.ProductDetailsFragment;
import com.tordabex.products.edit.ProductEditFragment;
import com.tordabex.products.edit.combinations.CombinationEditFragment;
import com.tordabex.products.edit.combinations.generate.GenerateCombinationsFragment;
import com.tordabex.products.edit.combination.ui.CombinationsFragment;
import com.tordabex.products.edit.presta.ProductEditFragmentPresta;
import com.tordabex.products.list.ProductsFragment;
import com.tordabex.events.ConnectionData;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.widgets.CrossFadeSlidingPaneLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Members such as drawerMenu, dashboardFragmentTag, activityContext, activity, showToast and
 * refreshFragments are used here but declared outside this class, and reach it through
 * ParentActivity.
 */
public class TwoPaneActivity extends ParentActivity {

    /**
     * Navigation depth written as a pair of adjacent pane numbers: 1 is the dashboard alone, 12 a
     * list with its detail, and 23, 34 and 45 each one step deeper. changeLevel only moves between
     * neighbouring values.
     */
    public int currentLevel = 1;
    /**
     * The id last passed to showScreen, from 0 to 6. onCreate sets it to -1 for a launch that
     * opens a detail, and openScreen never changes it.
     */
    public int currentScreenId = -1;
    /**
     * Tag of the deepest open detail fragment. openScreen sets it, changeLevel rewinds it to the
     * screen one level up on each step back, and showScreen hides the fragment under it.
     */
    public String currentScreenTag = "";
    /**
     * The orders list offers its long-press menu while this is 1; nothing here changes it.
     */
    public int paneMode = 1;

    /**
     * Copied into the arguments of each list fragment that showScreen creates.
     */
    int dateFilter;
    long dateFilterFrom;
    long dateFilterTo;
    // The order or customer a tapped push opened, handed to the list created next so it stays shown.
    private int openedId;

    /**
     * Panes one to four are animated in pairs: the left pane of a pair gets a negative left margin
     * and the right pane a new width.
     */
    LinearLayout paneOne;
    LinearLayout paneTwo;
    LinearLayout paneThree;
    LinearLayout paneFour;

    /**
     * Side column whose width animatePanes shrinks to 0 when leaving level 12 and restores when
     * coming back.
     */
    RelativeLayout slidingLayout;

    ActionBar actionBar;
    Toolbar toolbar;
    TextView toolbarTitle;

    /**
     * Holds 450 in dp until onCreate converts it to pixels. After that it is the width of the list
     * pane and the distance each step slides a pane left.
     */
    int paneWidthPx = 450;
    /**
     * Width of pane two after its first layout. It is the target width when stepping back from 23
     * to 12.
     */
    int paneTwoWidth;

    /**
     * Width of slidingLayout and left margin of dualPane, captured on the first move away from
     * level 12 and reused on every return. A value of 0 means nothing has been captured yet.
     */
    int slideOutWidth;
    int slideOutMargin;

    ImageView appIconView;
    /**
     * Holds the panes. Its left margin is animated to 0 when leaving level 12 and back again on
     * return.
     */
    LinearLayout dualPane;
    CrossFadeSlidingPaneLayout slidingPaneLayout;

    /**
     * Time of the last back press on the dashboard. A second press within 2000 ms exits.
     */
    private long lastBackPressTime;


    /**
     * Returns early when no connection is chosen or when the event belongs to another group. The
     * event kind is read from storeUrl. Each branch finds its fragment by tag and casts it, so the
     * fragment for the current screen id has to exist.
     */
    @Override
    public void handlePushMessage(ConnectionData event) {
        if (MainApp.getInstance().getCurrentConnection() == null
                || event.groupId != MainApp.getInstance().getCurrentConnection().id) {
            return;
        }

        switch (event.storeUrl) {
            case "order_changed":
                // An order change goes to an open order details fragment and also to the orders
                // list when orders is the current list, so both can receive the same event.
                if (currentScreenTag.equals("OrderDetailsFragment")) {
                    ((OrderDetailsFragment) getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment")).handleEvent(event);
                }
                if (currentScreenId == 1) {
                    OrdersFragment ordersFragment = (OrdersFragment) getSupportFragmentManager().findFragmentByTag("ordersFragment");
                    ordersFragment.onOrderEvent(event);
                }
                if (currentScreenId == 11) {
                    ((OrderDetailsFragment) getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment")).handleEvent(event);
                }
                break;
            // New orders only go to the orders list, and only while it is the current screen.
            case "new_order":
                if (currentScreenId == 1) {
                    OrdersFragment ordersFragment = (OrdersFragment) getSupportFragmentManager().findFragmentByTag("ordersFragment");
                    ordersFragment.onOrderEvent(event);
                }
                break;
            // New customers go to the customers list only while it is the current screen.
            case "new_customer":
                if (currentScreenId == 2) {
                    CustomerListFragment customerListFragment = (CustomerListFragment) getSupportFragmentManager().findFragmentByTag("customersFragment");
                    customerListFragment.onCustomerEvent(event);
                }
                break;
        }
    }

    /**
     * Builds the connection menu shown from the app icon. Adding starts ConnectionConfigActivity
     * with request code 2224. Editing starts it with action edit_connection and request code 2223.
     */
    PopupMenu createPopupMenu(View anchor) {
        PopupMenu popup = new PopupMenu(activityContext, anchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.drawer_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_new:
                        Intent addConnectionIntent = new Intent(activityContext, ConnectionConfigActivity.class);
                        ActivityCompat.startActivityForResult(activity, addConnectionIntent, 2224, null);
                        break;
                    case R.id.edit_current:
                        // Editing and deleting both need a current connection. Without one, error
                        // 1555561 is shown instead.
                        if (MainApp.getInstance().getCurrentConnection() == null) {
                            (new ErrorHandler(activityContext, activity)).showError(1555561);
                        } else {
                            Intent intent = new Intent(activityContext, ConnectionConfigActivity.class);
                            intent.setAction("edit_connection");
                            ActivityCompat.startActivityForResult(activity, intent, 2223, null);
                        }
                        break;
                    case R.id.delete_current:
                        if (MainApp.getInstance().getCurrentConnection() == null) {
                            (new ErrorHandler(activityContext, activity)).showError(1555561);
                        } else {
                            showDeleteConnectionDialog(true);
                        }
                        break;

                }
                // Returns true for every item, so the click counts as handled even for ids the
                // switch does not match.
                return true;
            }
        });
        return popup;
    }

    /**
     * Change level of the app in the first activity
     */
    public void changeLevel(int newLevel) {
        // Only the six one-step moves 12↔23↔34↔45 are handled. Any other pair, including newLevel
        // equal to currentLevel, does nothing. Forward steps only animate. Backward steps also
        // remove the fragment under currentScreenTag and set the tag to the screen one level up,
        // so the next openScreen compares against the right previous tag.
        String newTitle = null;


        // Leaving the list level turns the home icon into a back arrow. The step from 23 back to
        // 12 restores the menu icon.
        if (currentLevel == 12 && newLevel == 23) {
            animatePanes(paneOne, paneTwo, false);
            currentLevel = 23;
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_arrow_back);
            }
        } else if (currentLevel == 23 && newLevel == 34) {
            animatePanes(paneTwo, paneThree, false);
            currentLevel = 34;
        } else if (currentLevel == 34 && newLevel == 45) {
            animatePanes(paneThree, paneFour, false);
            currentLevel = 45;
        } else if (currentLevel == 45 && newLevel == 34) {
            animatePanes(paneThree, paneFour, true);
            currentLevel = 34;

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment currentDetailsFragment = fragmentManager.findFragmentByTag(currentScreenTag);
            // Removal is skipped while finishing. commitAllowingStateLoss still commits after
            // state has been saved, but the change can then be lost on restore.
            if (currentDetailsFragment != null && !isFinishing()) {
                ft.remove(currentDetailsFragment);
                ft.commitAllowingStateLoss();
            }

            if (currentScreenTag.equals("GenerateNewProductCombinationsFragment") || currentScreenTag.equals("ProductCombinationEditFragment")) {
                currentScreenTag = "ProductCombinationListFragment";
            }
        } else if (currentLevel == 34 && newLevel == 23) {
            animatePanes(paneTwo, paneThree, true);
            currentLevel = 23;

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment currentDetailsFragment = fragmentManager.findFragmentByTag(currentScreenTag);
            if (currentDetailsFragment != null && !isFinishing()) {
                ft.remove(currentDetailsFragment);
                ft.commitAllowingStateLoss();
            }

            // Back at level 23 under the customers list, the tag and title switch to the customer
            // order details held in frame three.
            if (currentScreenId == 2) { // customers
                currentScreenTag = "CustomerOrderDetails";
                newTitle = getResources().getString(R.string.title_customer_details);
            }

            // Product edit opened from an order's or an abandoned cart's product detail rewinds to
            // that detail. Screen 1 gives OrderProductDetails and screen 4 gives
            // AbandonedCartProductDetails.
            if (currentScreenTag.equals("product_edit")) {
                if (currentScreenId == 1) {
                    currentScreenTag = "OrderProductDetails";
                } else if (currentScreenId == 4) {
                    currentScreenTag = "AbandonedCartProductDetails";
                }
            }

            // Stepping back from the combination list lands on product edit.
            if (currentScreenTag.equals("ProductCombinationListFragment")) {
                currentScreenTag = "product_edit";
            }
        } else if (currentLevel == 23 && newLevel == 12) {
            // Back at the list level, the tag becomes the level-one detail of the current list and
            // the toolbar title returns to the list's title.
            animatePanes(paneOne, paneTwo, true);
            currentLevel = 12;
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_menu);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment currentDetailsFragment = fragmentManager.findFragmentByTag(currentScreenTag);
            if (currentDetailsFragment != null && !isFinishing()) {
                ft.remove(currentDetailsFragment);
                ft.commitAllowingStateLoss();
            }

            if (currentScreenId == 1) { // orders
                currentScreenTag = "OrderDetailsFragment";
                newTitle = getResources().getString(R.string.title_orders);
            }

            if (currentScreenId == 2) { // customers
                currentScreenTag = "CustomerDetailsFrahment";
                newTitle = getResources().getString(R.string.title_customers);
            }

            if (currentScreenId == 3) {
                currentScreenTag = "productDetailsFragment";
                newTitle = getResources().getString(R.string.title_products);
            }

            if (currentScreenId == 4) {
                currentScreenTag = "AbandonedCartDetails";
                newTitle = getResources().getString(R.string.title_abandoned_carts);
            }
        }

        // Only steps that pick a title change the toolbar. Every other step keeps the current
        // text.
        if (newTitle != null) {
            toolbarTitle.setText(newTitle);
        }

    }

    /**
     * Header view ids in screen-id order, dashboard 0 to abandoned carts 4. initDrawer gives each
     * of them navClickListener.
     */
    int[] menuIds = {
            R.id.md_dashboard,
            R.id.md_orders,
            R.id.md_customers,
            R.id.md_products,
            R.id.md_abandoned_carts
    };

    /**
     * Checks the drawer menu item at position screenId, so the menu's item order must match screen
     * ids 0 to 4. Callers map 5 and 6 to 3 first. The loop then selects the one header view that
     * matches and clears the others. An id outside 0 to 4 clears all of them.
     */
    private void highlightNavItem(int screenId) {
        drawerMenu.getMenu().getItem(screenId).setChecked(true);

        for (int menuId : menuIds) {
            // Example: screenId 2 is true only for md_customers, so only that view ends up
            // selected.
            boolean needSelectOnNotification = (screenId == 0 && menuId == R.id.md_dashboard) || (screenId == 1 && menuId == R.id.md_orders) || (screenId == 2 && menuId == R.id.md_customers) || (screenId == 3 && menuId == R.id.md_products) || (screenId == 4 && menuId == R.id.md_abandoned_carts);

            if (needSelectOnNotification) {
                findViewById(menuId).setSelected(true);
            } else {
                findViewById(menuId).setSelected(false);
            }
        }
    }

    /**
     * Ordered products (5) and barcode search (6) both sit under the products entry, so they
     * highlight index 3.
     */
    public void selectScreen(int screenId) {
        showScreen(screenId);
        if (screenId == 5 || screenId == 6) { // 5 - ordered products
            screenId = 3;
        }
        highlightNavItem(screenId);
    }

    /**
     * Shows the list screen with the given id.
     *
     * @param screenId id of screen to be shown
     */
    public synchronized void showScreen(int screenId) {
        SettingsHelper.getInstance().applyLanguage();

        String newTitle = null;
        String previousFragmentTag;

        // remember the screen being replaced
        previousFragmentTag = dashboardFragmentTag;
        // Each id sets the list tag, title and level. Ids 3 and 5 share the products tag, so they
        // reuse one fragment, and only setOrdered below tells them apart. An unknown id keeps the
        // previous tag and level and only sets the dashboard title.
        switch (screenId) {
            case 0:
                dashboardFragmentTag = "dashboardFragment";
                newTitle = getResources().getString(R.string.title_dashboard);
                currentLevel = 1;
                break;
            case 1:
                dashboardFragmentTag = "ordersFragment";
                newTitle = getResources().getString(R.string.title_orders);
                currentLevel = 12;
                break;
            case 2:
                dashboardFragmentTag = "customersFragment";
                newTitle = getResources().getString(R.string.title_customers);
                currentLevel = 12;
                break;
            case 3:
            case 5: // Ordered products open instead of products
                dashboardFragmentTag = "productsFragment";
                newTitle = getResources().getString(R.string.title_products);
                currentLevel = 12;
                break;
            case 4:
                dashboardFragmentTag = "abandonedCartFragment";
                newTitle = getResources().getString(R.string.title_abandoned_carts);
                currentLevel = 12;
                break;
            case 6:
                dashboardFragmentTag = "productsSearchedByBarcodeFragment";
                newTitle = getResources().getString(R.string.title_products_searched_by_barcode);
                currentLevel = 12;
                // Barcode search also sets skip-refresh before its fragment is shown.
                setSkipRefresh(true);
                break;
            default:
                newTitle = getResources().getString(R.string.title_dashboard);
        }

        // Then, find our new fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // When the tag changes, the old list is hidden rather than removed, so a later showScreen
        // can show it again by tag.
        if (!dashboardFragmentTag.equals(previousFragmentTag)) {
            Fragment removeFragment = fragmentManager.findFragmentByTag(previousFragmentTag);
            if (removeFragment != null) {
                ft.hide(removeFragment);
            }
        }

        // The cast requires every fragment under these tags to extend BaseFragment. A null result
        // passes through the cast unchanged.
        Fragment fragment = (BaseFragment) fragmentManager.findFragmentByTag(dashboardFragmentTag);

        if (fragment == null) {
            switch (screenId) {
                case 0:
                    fragment = new DashboardFragment();
                    break;
                case 1:
                    fragment = new OrdersFragment();
                    break;
                case 2:
                    fragment = new CustomerListFragment();
                    break;
                case 3:
                case 5:
                    fragment = new ProductsFragment();
                    break;
                case 4:
                    fragment = new AbandonedCartsFragment();
                    break;
                case 6:
                    fragment = new BarcodeSearchFragment();
                    break;
                default:
                    break;
            }

            // Reached only for an id outside 0 to 6 when no fragment exists under the unchanged
            // tag. The transaction is then dropped without a commit.
            if (fragment == null) {
                return;
            }

            // Set some extras to pass into the fragment to initialize it
            Bundle args = new Bundle();
            // Arguments are set only when the fragment is created, so a list that already exists
            // gets no new filter values or id here.
            args.putInt("date_filter", dateFilter);
            args.putLong("date_filter_from", dateFilterFrom);
            args.putLong("date_filter_to", dateFilterTo);
            args.putInt("id", openedId);
            // Cleared after one use, so only the first list created after a push receives the
            // opened id. Later lists get 0.
            openedId = 0;

            if (5 == screenId) { // products list opened from ordered products
                args.putBoolean("ordred_products", true);
            }
            fragment.setArguments(args);

            // Add the new fragment to the frame.
            ft.add(R.id.frame_one, fragment, dashboardFragmentTag);
        } else {

            if (6 == screenId && !isBarcodeSearchMode()) {
                fragment.setUserVisibleHint(true);
            }
            // Hide all list fragments, then show the selected one.
            if (fragmentManager.findFragmentByTag("dashboardFragment") != null) {
                ft.hide(fragmentManager.findFragmentByTag("dashboardFragment"));
            }
            if (fragmentManager.findFragmentByTag("ordersFragment") != null) {
                ft.hide(fragmentManager.findFragmentByTag("ordersFragment"));
            }

            if (fragmentManager.findFragmentByTag("productsFragment") != null) {
                ft.hide(fragmentManager.findFragmentByTag("productsFragment"));
            }
            if (fragmentManager.findFragmentByTag("customersFragment") != null) {
                ft.hide(fragmentManager.findFragmentByTag("customersFragment"));
            }

            if (fragmentManager.findFragmentByTag("abandonedCartFragment") != null) {
                ft.hide(fragmentManager.findFragmentByTag("abandonedCartFragment"));
            }

            if (fragmentManager.findFragmentByTag("productsSearchedByBarcodeFragment") != null) {
                ft.hide(fragmentManager.findFragmentByTag("productsSearchedByBarcodeFragment"));
            }
            ft.show(fragment);
        }

        // setOrdered(true) runs when opening ordered products. setOrdered(false) runs when going
        // from them back to plain products: for example, showScreen(3) while currentScreenId is
        // still 5 matches the second test. That is why this must come before currentScreenId is
        // updated.
        if (5 == screenId || (3 == screenId && 5 == currentScreenId)) {
            ((ProductsFragment) fragment).setOrdered(5 == screenId);
        }

        currentScreenId = screenId;

        // also hide the current details fragment
        if (currentScreenTag != null) {
            Fragment currentDetailsFragment = fragmentManager.findFragmentByTag(currentScreenTag);
            if (currentDetailsFragment != null) {
                ft.hide(currentDetailsFragment);
            }
        }

        // Frame one is set to GONE while the transaction is built and back to VISIBLE after the
        // commit. If the activity is finishing, the method returns first and the frame stays GONE.
        findViewById(R.id.frame_one).setVisibility(View.GONE);


        if ((screenId == 5) || (screenId == 6)) { // products searched from order or by barcode
            highlightNavItem(3); // products
        } else {
            highlightNavItem(screenId);
        }

        // the dashboard fills the screen, other lists get the fixed pane width
        if (screenId == 0) { // dashboard
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            paneOne.setLayoutParams(layoutParams);
        } else {
            // Reuses the pane's existing params and changes only the width, while the dashboard
            // branch replaces them with MATCH_PARENT in both directions.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) paneOne.getLayoutParams();
            layoutParams.width = paneWidthPx;
            paneOne.setLayoutParams(layoutParams);
        }


        // Commit the transaction
        if (isFinishing()) {
            return;
        }
        ft.commitAllowingStateLoss();

        toolbarTitle.setText(newTitle);
        findViewById(R.id.frame_one).setVisibility(View.VISIBLE);

    }

    /**
     * Two-digit ids (11, 22, 33, 44) and 9 go to frame two at level 12. Ids 7, 111, 222, 333 and
     * 555 go to frame three at level 23. Ids 444 and 666 go to frame four at level 34. Ids 777 and
     * 888 go to frame five at level 45. Id 8 depends on where it was opened from. data is the
     * model handed to the new or reused fragment.
     */
    public void openScreen(int screenId, Parcelable data) {

        SettingsHelper.getInstance().applyLanguage();

        String newTitle = null;
        // The switch overwrites currentScreenTag, so the old value is kept here to decide what to
        // hide or remove.
        String previousFragmentTag = currentScreenTag;

        int targetLevel = 23;
        int targetContainerId = R.id.frame_four;
        switch (screenId) {
            case 11:
                currentScreenTag = "OrderDetailsFragment";
                targetContainerId = R.id.frame_two;
                targetLevel = 12;
                break;
            case 8:
                currentScreenTag = "product_edit";
                // Product edit goes one level deeper, to level 34 in frame four, when opened from
                // a product detail of an order, a customer order or an abandoned cart, or from the
                // combination list. Otherwise it opens at level 23 in frame three.
                if ((previousFragmentTag.equals("OrderProductDetails") || previousFragmentTag.equals("CustomerOrderProductDetails")
                        || previousFragmentTag.equals("ProductCombinationListFragment")) || previousFragmentTag.equals("AbandonedCartProductDetails")) {
                    targetLevel = 34;
                } else {
                    targetContainerId = R.id.frame_three;
                }
                break;
            case 9:
                currentScreenTag = "productAddFragment";
                targetContainerId = R.id.frame_two;
                targetLevel = 12;
                break;
            case 7:
                currentScreenTag = "order_products_list_pickup";
                newTitle = getResources().getString(R.string.title_order_details);
                targetContainerId = R.id.frame_three;
                break;
            case 22:
                currentScreenTag = "CustomerDetailsFrahment";
                targetContainerId = R.id.frame_two;
                targetLevel = 12;
                break;
            case 33:
                currentScreenTag = "productDetailsFragment";
                targetContainerId = R.id.frame_two;
                targetLevel = 12;
                break;
            case 44:
                currentScreenTag = "AbandonedCartDetails";
                targetContainerId = R.id.frame_two;
                targetLevel = 12;
                break;
            case 111:
                currentScreenTag = "OrderProductDetails";
                newTitle = getResources().getString(R.string.title_order_details);
                targetContainerId = R.id.frame_three;
                break;
            case 222:
                currentScreenTag = "CustomerOrderDetails";
                newTitle = getResources().getString(R.string.title_customer_details);
                targetContainerId = R.id.frame_three;
                break;
            case 333:
                currentScreenTag = "AbandonedCartProductDetails";
                newTitle = getResources().getString(R.string.title_abandoned_cart_details);
                targetContainerId = R.id.frame_three;
                break;
            case 444:
                currentScreenTag = "CustomerOrderProductDetails";
                newTitle = getResources().getString(R.string.title_order_details);
                targetLevel = 34;
                break;

            case 555:
                currentScreenTag = "OrderCustomerDetails";
                newTitle = getResources().getString(R.string.title_order_details);
                targetContainerId = R.id.frame_three;
                break;
            case 666:
                currentScreenTag = "ProductCombinationListFragment";
                targetLevel = 34;
                break;
            case 777:
                currentScreenTag = "ProductCombinationEditFragment";
                targetLevel = 45;
                targetContainerId = R.id.frame_five;
                break;
            case 888:
                currentScreenTag = "GenerateNewProductCombinationsFragment";
                targetLevel = 45;
                targetContainerId = R.id.frame_five;
                break;
            default:
                targetContainerId = R.id.frame_two;
                targetLevel = 12;
                break;
        }
        // Then, find our new fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // The same tag means the same screen is bound again below, so nothing is hidden. At level
        // 12 the old detail is hidden for later reuse. At deeper levels it is removed, but only
        // when the target level equals the current level; a move to another level leaves the
        // previous screen in its own pane.
        if (previousFragmentTag != null && !previousFragmentTag.equals(currentScreenTag)) {
            // The previous screen is hidden on the first level and removed on deeper levels.
            if ((targetLevel == currentLevel) || targetLevel == 12) {
                Fragment removeFragment = fragmentManager.findFragmentByTag(previousFragmentTag);
                if (removeFragment != null) {
                    if (targetLevel == 12) {
                        ft.hide(removeFragment);
                    } else {
                        ft.remove(removeFragment);
                    }
                }
            }
        }

        Fragment fragment = fragmentManager.findFragmentByTag(currentScreenTag);
        if (fragment == null) {
            switch (screenId) {
                case 111:
                case 333:
                case 444:
                case 33: // product details
                    fragment = new ProductDetailsFragment();
                    break;
                case 11: // order details
                case 222:
                    fragment = new OrderDetailsFragment();
                    break;
                case 7: // product list for pickup
                    fragment = new com.tordabex.orders.details2.OrderDetailsFragment();
                    break;
                case 8: // product edit
                    // A connection whose moduleVersion is below 57 gets ProductEditFragment. Any
                    // other gets ProductEditFragmentPresta.
                    if (MainApp.getInstance().getCurrentConnection().moduleVersion < 57) {
                        fragment = new ProductEditFragment();
                    } else {
                        fragment = new ProductEditFragmentPresta();
                    }

                    break;
                case 22: // customer details
                case 555:
                    fragment = new CustomerDetailsFragment();
                    break;
                case 44:
                    fragment = new AbandonedCartDetailsFragment();
                    break;
                case 666:
                    // These two receive data through setProductObject and setPresenterObject rather than bind.
                    fragment = new CombinationsFragment();
                    ((CombinationsFragment) fragment).setProductObject(data);
                    break;
                case 777:
                    fragment = new CombinationEditFragment();
                    break;
                case 888:
                    fragment = new GenerateCombinationsFragment();
                    ((GenerateCombinationsFragment) fragment).setPresenterObject(data);
                    break;
                case 9:
                    fragment = new ProductEditFragmentPresta();
                    break;
            }

            // Reached only when no class matches the id. The transaction is dropped without a
            // commit.
            if (fragment == null) {
                return;
            }

            // bind hands the model to detail fragments before they are added.
            if (fragment instanceof BaseDetailFragment) {
                ((BaseDetailFragment) fragment).bind(data);
            }

            // Add the new fragment to the frame.
            ft.add(targetContainerId, fragment, currentScreenTag);
        } else {
            // An existing detail is bound again with the new data. Combination edit and
            // ProductEditFragmentPresta are the exceptions: they are built new and replace
            // whatever the target frame holds under the same tag.
            if (fragment instanceof BaseDetailFragment) {
                if (fragment instanceof CombinationEditFragment) {
                    fragment = new CombinationEditFragment();
                    ((CombinationEditFragment) fragment).bind(data);
                    ft.replace(targetContainerId, fragment, currentScreenTag);
                } else if (fragment instanceof ProductEditFragmentPresta) {
                    fragment = new ProductEditFragmentPresta();
                    ((ProductEditFragmentPresta) fragment).bind(data);
                    ft.replace(targetContainerId, fragment, currentScreenTag);
                } else {
                    ((BaseDetailFragment) fragment).bind(data);
                }
            }
            ft.show(fragment);
        }

        // Commit the transaction
        if (isFinishing()) {
            return;
        }
        // A plain commit, unlike the commitAllowingStateLoss used in showScreen and changeLevel,
        // so calling this after the activity has saved its state throws an exception.
        ft.commit();

        if (newTitle != null) {
           toolbarTitle.setText(newTitle);
        }

        // Runs only for a target deeper than 12 that differs from the current level. changeLevel
        // handles only one-step moves, so a jump such as 12 to 34 leaves the level unchanged.
        if (targetLevel > 12 && targetLevel != currentLevel) {
            changeLevel(targetLevel);
        }
    }

    public String getCurrentScreenTag() {
        return currentScreenTag;
    }

    /**
     * Maps a tapped header view to a screen id, with products becoming 6 in barcode search mode.
     * Tapping the screen already shown does nothing.
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int screenId = -1;
            if (v.getId() == R.id.md_dashboard) {
                screenId = 0;
            } else if (v.getId() == R.id.md_orders) {
                screenId = 1;
            } else if (v.getId() == R.id.md_customers) {
                screenId = 2;
            } else if (v.getId() == R.id.md_products) {
                screenId = !isBarcodeSearchMode() ? 3 : 6;

            } else if (v.getId() == R.id.md_abandoned_carts) {
                screenId = 4;
            }

            if (currentScreenId == screenId) {
                return; // do nothing
            }

            // Opening orders from here clears MainApp's current screen, and first turns debug
            // logging on if one was set.
            if (v.getId() == R.id.md_orders) {
                if (MainApp.getInstance().getCurrentScreen() != null) {
                    MainApp.getInstance().setDebugLogging(true);
                }
                MainApp.getInstance().setCurrentScreen(null);
            }

            showScreen(screenId);
        }
    };

    @Override
    public void initDrawer() {
        super.initDrawer();

        drawerMenu.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                // Items outside the five screens get -1 and match no case in the switch below.
                int screenId = itemId == R.id.item_dashboard ? 0 : itemId == R.id.item_orders ? 1
                        : itemId == R.id.item_customers ? 2 : itemId == R.id.item_products ? (isBarcodeSearchMode() ? 6 : 3)
                        : itemId == R.id.item_abandoned_cart ? 4 : -1;
                if (currentScreenId == screenId) {
                    return false; // do nothing
                }

                switch (menuItem.getItemId()) {
                    case R.id.item_dashboard:
                        showScreen(0);
                        break;
                    case R.id.item_orders:
                        if (MainApp.getInstance().getCurrentScreen() != null) {
                            MainApp.getInstance().setDebugLogging(true);
                        }
                        MainApp.getInstance().setCurrentScreen(null);
                        showScreen(1);
                        break;
                    case R.id.item_customers:
                        showScreen(2);
                        break;
                    case R.id.item_products:
                        showScreen(isBarcodeSearchMode() ? 6 : 3);
                        break;
                    case R.id.item_abandoned_cart:
                        showScreen(4);
                        break;
                }
                // Returns false in every case, so NavigationView does not check the item itself.
                // showScreen checks it through highlightNavItem.
                return false;
            }
        });

        for (int id : menuIds) {
            findViewById(id).setOnClickListener(navClickListener);
        }

    }

    @Override
    public void onBackPressed() {
        // Back moves up one level through changeLevel. At level 12 it first closes an open side
        // pane, then returns to the dashboard. On the dashboard it closes the pane, or asks for a
        // second press before exiting.
        if (currentLevel == 45) {
            changeLevel(34);
        } else if (currentLevel == 34) {
            changeLevel(23);
        } else if (currentLevel == 23) {
            changeLevel(12);
        } else if (currentLevel == 12) {
            if (slidingPaneLayout.isOpen()) {
                slidingPaneLayout.closePane();
            } else {
                currentLevel = 1;
                highlightNavItem(0);
                showScreen(0);
            }
        } else {
            if (slidingPaneLayout.isOpen()) {
                slidingPaneLayout.closePane();
            } else {
                // close app
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    System.exit(0);
                    this.finish();
                    this.moveTaskToBack(true);
                } else {
                    showToast(getResources().getString(R.string.press_to_exit));
                    lastBackPressTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Sets up layout, toolbar, drawer and pane listeners, then picks the first screen. An intent
     * with action open_ordersFragment opens that order's details and the orders list.
     * open_customersFragment does the same for customers. Any other action, or a restored
     * activity, shows the dashboard.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsHelper.getInstance().applyLanguage();


        showInstallConnectorDialog();
        setContentView(R.layout.twopane);
        int selectScreen = 1;
        MainApp.getInstance().setTwoPane(true);

        // remove current fragments except the dashboard
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Every fragment other than a DashboardFragment is removed, each in its own
                // committed transaction.
                if (!(fragment instanceof DashboardFragment)) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        }

        // Converts 450 dp to pixels for this display; at density 2.0 it becomes 900. This runs
        // before the openScreen and selectScreen calls below, which treat paneWidthPx as pixels.
        paneWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                paneWidthPx,
                activityContext.getResources().getDisplayMetrics());

        slidingPaneLayout = (CrossFadeSlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
        // A fade colour of 0 is fully transparent, so content is not dimmed while the pane slides.
        slidingPaneLayout.setSliderFadeColor(0);

        // get reference to toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // At levels 23 to 45 the navigation button steps back like the back key. At 1 or 12 it
        // toggles the side pane instead.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentLevel == 45) {
                    changeLevel(34);

                } else if (currentLevel == 34) {
                    changeLevel(23);

                } else if (currentLevel == 23) {
                    changeLevel(12);

                } else {
                    if (slidingPaneLayout.isOpen()) {
                        slidingPaneLayout.closePane();
                    } else {
                        slidingPaneLayout.openPane();
                    }
                }
            }
        });

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.title_dashboard));

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_menu);
        }

        // init drawer
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.my_drawer_layout);

        initBottomBars();
        initDrawer();

        // On close, a changed connection updates the title text and refreshes the fragments with
        // false. With no connection, the stored id resets to -1 and the fragments refresh with
        // true.
        final SlidingPaneLayout.PanelSlideListener paneListener = new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelOpened(View panel) {

            }

            @Override
            public void onPanelClosed(View panel) {
                setDrawerExpanded(false);

                if (MainApp.getInstance().getCurrentConnection() != null) {
                    // Comparing with lastConnectionId refreshes the fragments only once per
                    // connection change, while updateTitle runs on every close.
                    if (lastConnectionId != MainApp.getInstance().getCurrentConnection().id) {
                        if (titleText != null) {
                            titleText.setText(MainApp.getInstance().getCurrentConnection().title);
                        }

                        lastConnectionId = MainApp.getInstance().getCurrentConnection().id;
                        refreshFragments(false);
                    }

                    updateTitle();
                } else {
                    lastConnectionId = -1;
                    refreshFragments(true);
                }
            }
        };
        slidingPaneLayout.setPanelSlideListener(paneListener);
        // A connection chosen in the drawer reloads the panes when it closes, as on the side pane.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                paneListener.onPanelClosed(drawerView);
            }
        });

        dualPane = (LinearLayout) findViewById(R.id.dual_pane);

        paneOne = (LinearLayout) findViewById(R.id.pane_one);
        paneTwo = (LinearLayout) findViewById(R.id.pane_two);

        paneThree = (LinearLayout) findViewById(R.id.pane_three);
        paneFour = (LinearLayout) findViewById(R.id.pane_four);
        LinearLayout paneFive = (LinearLayout) findViewById(R.id.pane_five);

        slidingLayout = (RelativeLayout) findViewById(R.id.sliding_layout);

        // Records pane two's width after its first layout and then unregisters, so this runs once.
        // Releases before Jelly Bean only offer the older removal method name.
        paneTwo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    paneTwo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    paneTwo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                paneTwoWidth = paneTwo.getMeasuredWidth();
            }
        });

        PreferenceController.getInstance();
        checkConnectorVersion();

        appIconView = (ImageView) findViewById(R.id.md_app_icon);
        // Positions 1 and 2 of the popup menu are hidden when no connection is chosen.
        appIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = createPopupMenu(v);
                if (MainApp.getInstance().getCurrentConnection() == null) {
                    popupMenu.getMenu().getItem(1).setVisible(false);
                    popupMenu.getMenu().getItem(2).setVisible(false);
                }
                popupMenu.show();
            }
        });
        subscribeConnectionChanges();

        Intent intent = getIntent();
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            // The action is read once and then cleared on the intent object.
            intent.setAction(null);
        }

        if (savedInstanceState == null) {
            if (action != null && action.equals("open_ordersFragment")) {
                // The order detail opens before the list. openedId is set afterwards and passed on
                // when selectScreen creates the orders list.
                currentScreenId = -1;

                if (intent.hasExtra("open_order_id")) {
                    int orderId = intent.getIntExtra("open_order_id", 0);
                    // An id of 0 or less, including a missing extra read as 0, opens no detail.
                    if (orderId > 0) {
                        openScreen(11, new OrderModel(orderId));
                        openedId = orderId;
                    }
                }

            } else if (action != null && action.equals("open_customersFragment")) {
                currentScreenId = -1;
                selectScreen = 2;

                if (intent.hasExtra("open_customer_id")) {
                    int customerId = intent.getIntExtra("open_customer_id", 0);
                    if (customerId > 0) {
                        openScreen(22, new CustomerModel(customerId));
                        openedId = customerId;
                    }
                }
            } else {
                // Any other or missing action shows the dashboard.
                selectScreen = 0;
            }
        } else {
            selectScreen = 0;
        }

        selectScreen(selectScreen);
    }

    /**
     * Fills the toolbar's own menu rather than the menu parameter, clearing it first so repeated
     * calls do not add the items twice. Only the settings item is handled; every other item
     * returns false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Menu mainMenu = toolbar.getMenu();
        mainMenu.clear();

        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.two_pane_menu, mainMenu);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                if (i == R.id.app_settings) { // open settings
                    Intent settingsIntent = new Intent();
                    settingsIntent.setClass(activityContext, PreferencesActivity.class);
                    startActivity(settingsIntent);
                    return true;
                } else {
                    return false;
                }
            }
        });

        return true;
    }

    /**
     * Animate two panes
     *
     * @param leftPane  left, its left margin is animated
     * @param rightPane right, its width is animated
     * @param back      true when returning to the previous level
     */
    private void animatePanes(final View leftPane, final View rightPane, boolean back) {
        // Pane two's width is still unset if its layout listener has not run yet, so a measured
        // width taken here fills it in.
        if (paneTwo.getMeasuredWidth() > 0 && paneTwoWidth <= 0) {
            paneTwoWidth = paneTwo.getMeasuredWidth();
        }
        List<Animator> animations = new ArrayList<>();

        // By default the right pane goes from its current width to paneWidthPx, the width of one
        // list column.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(rightPane.getWidth(),
                paneWidthPx);

        // back is true when stepping back. From 45 or 34 the right pane widens to fill what
        // the fixed left pane leaves: with dualPane at 2000 px and paneWidthPx at 900, it grows to
        // 1100. From 23 it returns to the width pane two had at its first layout.
        if (back) {
            if (currentLevel == 45 || currentLevel == 34) {
                widthAnimator = ValueAnimator.ofInt(rightPane.getWidth(), (dualPane.getWidth() - paneWidthPx));
            } else {
                widthAnimator = ValueAnimator.ofInt(rightPane.getWidth(), paneTwoWidth);
            }
        }

        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int width = (Integer) animation.getAnimatedValue();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rightPane.getLayoutParams();
                lp.width = width;
                rightPane.setLayoutParams(lp);
            }
        });
        animations.add(widthAnimator);

        // The left pane slides off by one pane width: its margin goes from 0 to -paneWidthPx going
        // forward and back again on return. With paneWidthPx at 900, pane one ends at -900 after
        // moving from 12 to 23.
        ValueAnimator marginAnimator = ValueAnimator.ofInt(0, -paneWidthPx);
        if (back) {
            marginAnimator = ValueAnimator.ofInt(-paneWidthPx, 0);
        }

        marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int margin = (Integer) animation.getAnimatedValue();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftPane.getLayoutParams();
                lp.leftMargin = margin;
                leftPane.setLayoutParams(lp);
            }
        });
        animations.add(marginAnimator);

        ValueAnimator slidingMarginAnimator = null;
        ValueAnimator slidingWidthAnimator = null;
        // Show listview close with animation
        if (currentLevel == 12 && !back) {
            // Width and margin are captured only on the first move away from level 12, and those
            // values are reused on every return.
            if (slideOutWidth <= 0) {
                slideOutWidth = slidingLayout.getWidth();
            }
            slidingWidthAnimator = ValueAnimator.ofInt(slideOutWidth, 0);

            SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) dualPane.getLayoutParams();
            if (slideOutMargin <= 0) {
                slideOutMargin = lp.leftMargin;
            }
            slidingMarginAnimator = ValueAnimator.ofInt(slideOutMargin, 0);
        } else if (currentLevel == 23 && back) {
            slidingWidthAnimator = ValueAnimator.ofInt(0, slideOutWidth);
            slidingMarginAnimator = ValueAnimator.ofInt(0, slideOutMargin);
        }

        if (slidingMarginAnimator != null) {
            slidingMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int margin = (Integer) animation.getAnimatedValue();
                    SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) dualPane.getLayoutParams();
                    lp.leftMargin = margin;
                    dualPane.setLayoutParams(lp);
                }
            });
            animations.add(slidingMarginAnimator);
        }
        if (slidingWidthAnimator != null) {
            slidingWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int newWidth = (Integer) animation.getAnimatedValue();
                    SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) slidingLayout.getLayoutParams();
                    lp.width = newWidth;

                    slidingLayout.setLayoutParams(lp);
                }
            });
            animations.add(slidingWidthAnimator);
        }

        // All animators run together for 700 ms with ease-in and ease-out, setting layout params
        // on each frame. changeLevel has already updated the level and tags before the animation
        // ends.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animations);
        animatorSet.setDuration(700);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();

    }
}
