/*
 * Shows order details as swipeable pages in a ViewPager backed by OrderPagerAdapter, starting at
 * the index passed in the launching intent. onCreate stores this activity in static and instance
 * fields, sends an analytics screen view, initializes the app, sets up the pager and loads an ad
 * banner. Depending on the fragmentId extra it pushes a marker onto ParentActivity.sessionState,
 * and onDestroy pops it again only if this instance pushed it. The options menu handles up
 * navigation, list refresh and opening settings.
 */
package com.PelvaVel.MobileAssistant.orders;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.PelvaVel.MobileAssistant.AppInitializer;
import com.PelvaVel.MobileAssistant.MainApp;
import com.tordabex.ParentActivity;
import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.ads.AdBannerLoader;
import com.PelvaVel.MobileAssistant.preferences.PreferencesActivity;

/**
 * The activity responsible for swipes between Order details screens. It holds a ViewPager with swipes into his body.
 */
public class OrderDetailsActivity extends FragmentActivity {

    /**
     * Set in onCreate and never cleared, so getInstance returns the most recently created
     * activity, or null before the first.
     */
    private static OrderDetailsActivity instance = null;

    public ViewPager ordersPager;
    public Context context;
    public Activity activity;
    public static Context staticContext;
    public OrderPagerAdapter pagerAdapter;
    /**
     * Stays -1 on a restored activity or when there are no extras, and ViewPager treats -1 as the
     * first page.
     */
    public int startIndex = -1;
    private boolean pushedSession = false;

    public static OrderDetailsActivity getInstance() {
        return instance;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // App initialization is repeated after every configuration change this activity receives.
        new AppInitializer(context).initialize();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        staticContext = this;
        activity = this;
        instance = this;

        // Analytics failures are swallowed so they cannot stop the screen from opening.
        try {
            MainApp.getInstance().getTracker().setScreenName("Order Details Screen - Phone");
            MainApp.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        } catch (Exception ignored) { }

        new AppInitializer(context).initialize();

        setContentView(R.layout.order_details_view);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.title_order_details));

        Bundle extras = null;
        // Extras are read only on a fresh start. After recreation from saved state, no index is
        // read and no session marker is pushed.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            if (extras != null)
                startIndex = extras.getInt("index", 0);
        }
        if (extras != null) {
            // fragmentId 1 pushes "ordersFragment" and 22 pushes "CustomerOrderDetails". Any other
            // value pushes nothing.
            if (extras.getInt("fragmentId", 0) == 1) {
                ParentActivity.sessionState.push("ordersFragment");
                pushedSession = true;
            } else if (extras.getInt("fragmentId", 0) == 22) {
                ParentActivity.sessionState.push("CustomerOrderDetails");
                pushedSession = true;
            }
        }

        OrderPagerAdapter adapter = new OrderPagerAdapter(getSupportFragmentManager());
        ordersPager = (ViewPager) findViewById(R.id.orders_pager);
        ordersPager.setAdapter(adapter);
        ordersPager.setCurrentItem(startIndex, false);
        ordersPager.setOnPageChangeListener(new PageChangeListener(this));

        // banner
        RelativeLayout adView = (RelativeLayout) findViewById(R.id.adView);
        new AdBannerLoader(context, activity).load(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being duplicated if the menu is created again.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Popping only when this instance pushed keeps sessionState balanced with the push in
            // onCreate.
            if (pushedSession)
                ParentActivity.sessionState.pop();
            // The OrderDetails flag is removed only when it is true. Any exception here, such as a
            // missing entry, is ignored so destruction completes.
            if ((Boolean) ParentActivity.fragmentStates.get("OrderDetails"))
                ParentActivity.fragmentStates.remove("OrderDetails");
        } catch (Exception ignored) { }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean behaviour;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                behaviour = true;
                break;
            case R.id.refresh_list:
                AppInitializer initializer = new AppInitializer(context);
                initializer.refresh(false);
                behaviour = true;
                break;
            case R.id.app_settings:
                Intent settingsIntent = new Intent();
                settingsIntent.setClass(context, PreferencesActivity.class);
                startActivity(settingsIntent);
                behaviour = true;
                break;
            default:
                behaviour = super.onOptionsItemSelected(item);
        }
        return behaviour;
    }
}
