/*
 * Tablet shell on top of ParentActivity. onCreate inflates the two-pane layout, sets isTwoPane,
 * and stores the fragment manager, action bar and container in static fields, which hold the
 * values of the latest created instance. It then removes the container's add and remove animations
 * and builds the sliding menu. On a fresh start it calls showFragment with -1 and then with a
 * screen number chosen from the push notification type. restoreFragmentState reads the tag of the
 * top back stack entry to set the title and home button, then collapses that fragment's view at
 * once.
 */
package com.PelvaVel.MobileAssistant;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.PelvaVel.MobileAssistant.widgets.CollapseAnimation;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tordabex.ParentActivity;

public class TwoPaneActivity extends ParentActivity {
    SlidingMenu slidingMenu;
    public static boolean twoPaneEnabled = false;
    static ActionBar actionBar;
    ApiConnection paneLayoutHelper;
    private static FragmentManager paneFragmentManager;
    public static LinearLayout containerLayout;

    BroadcastReceiver networkReceiver;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void restoreFragmentState() {
        // The back stack must hold at least one entry; with none, the index count - 1 is -1.
        String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // Detail tags only change the title; the three list tags also turn off the up arrow and
        // the home button.
        if (tag != null) {
            if (tag.equals("OrderDetails"))
                currentActivity.setTitle(appContext.getResources().getString(R.string.title_order_details));
            else if (tag.equals("ordersFragment")) {
                currentActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
                // setHomeButtonEnabled exists only from API 14, which is why the SDK check is
                // needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    currentActivity.getActionBar().setHomeButtonEnabled(false);
                }
                currentActivity.setTitle(appContext.getResources().getString(R.string.title_orders));
            }
            else if (tag.equals("CustomerDetails"))
                currentActivity.setTitle(appContext.getResources().getString(R.string.title_customer_details));
            else if (tag.equals("customersFragment")) {
                currentActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    currentActivity.getActionBar().setHomeButtonEnabled(false);
                }
                currentActivity.setTitle(appContext.getResources().getString(R.string.title_customers));
            }
            else if (tag.equals("productsFragment")) {
                currentActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    currentActivity.getActionBar().setHomeButtonEnabled(false);
                }
                currentActivity.setTitle(appContext.getResources().getString(R.string.title_products));
            }
        }
        if (fragment != null) {
            View detailsLayout = fragment.getView();
            // The fragment must have a view, because getView's result is used without a check.
            ListView ordersList = (ListView) detailsLayout.findViewById(android.R.id.list);
            // Clears the highlighted row when the view holds a list with the standard list id.
            if (ordersList != null) ordersList.clearChoices();
            CollapseAnimation expandAction = new CollapseAnimation(detailsLayout, -1);
            // Duration 0 applies the collapse on the next frame without any visible motion.
            expandAction.setDuration(0);
            detailsLayout.startAnimation(expandAction);
        }
    }

    @Override
    public void loadDelayedContent() {
        // The Handler is bound to the calling thread's looper, so DelayedInitTask runs on that
        // thread 1000 ms later.
        Handler handler2 = new Handler();
        handler2.postDelayed(new DelayedInitTask(this), 1000);
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the tablet content view
        setContentView(R.layout.two_pane);

        isTwoPane = true;
        paneFragmentManager = fragmentManager;
        actionBar = getActionBar();

        containerLayout = (LinearLayout) findViewById(R.id.container_view_layout);

        // Disable animation for adding/removing detail fragments
        LayoutTransition transition = containerLayout.getLayoutTransition();
        // Null animators make detail views appear and vanish at once, and zero start delays keep
        // the neighbouring views from waiting before they move.
        transition.setAnimator(LayoutTransition.APPEARING, null);
        transition.setAnimator(LayoutTransition.DISAPPEARING, null);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

        slidingMenu = createSlidingMenu();

        String action = getIntent().getStringExtra("push_notif_type");
        // Only on a fresh start; after recreation the fragment manager restores the fragments
        // itself, and showing them again would add them twice.
        if (savedInstanceState == null) {
            showFragment(-1);
            menuFragmentTag = "menuFragment";
            // For example, "new_order" or "order_changed" calls showFragment(1), "new_customer"
            // calls showFragment(2), and no extra or any other value calls showFragment(0).
            if (action != null &&
                    (action.equals("new_order") || action.equals("order_changed"))) {
                showFragment(1);
            } else if (action != null &&
                    (action.equals("new_customer"))) {
                showFragment(2);
            } else {
                showFragment(0);
            }
        }

        paneLayoutHelper = new ApiConnection(1, baseContext);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this runs only when networkReceiver is set.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }
}
