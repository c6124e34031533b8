/*
 * Phone-layout main screen: a navigation drawer list picks which fragment ParentActivity shows,
 * and static helpers open order, customer or product detail screens. onCreate wires the drawer,
 * its toggle and the context menus for the connection radio group and config button. On a fresh
 * start it picks the first fragment from the notification type that MainActivity forwarded. The
 * static helpers use appContext2, which is set only in onCreate, so they need an instance to have
 * been created first.
 */
package com.PelvaVel.MobileAssistant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.PelvaVel.MobileAssistant.billing.ContentLoader;
import com.PelvaVel.MobileAssistant.customers.CustomerDetailsActivity;
import com.PelvaVel.MobileAssistant.orders.OrderDetailsActivity;
import com.PelvaVel.MobileAssistant.products.ProductDetailsActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tordabex.ParentActivity;

public class OnePaneActivity extends ParentActivity {

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    public ListView drawerListView;
    /**
     * Static so the static launchers can start activities; each new instance overwrites it in
     * onCreate.
     */
    private static Context appContext2;
    SlidingMenu slidingMenu;

    /**
     * fragmentId 1, 2 and 3 select order, customer and product details; for any other id no target
     * class is set.
     */
    public static void startDetailsActivity(int itemPosition, int fragmentId) {
        Intent intent = new Intent();
        switch (fragmentId) {
            case 1:
                intent.setClass(appContext2, OrderDetailsActivity.class);
                break;
            case 2:
                intent.setClass(appContext2, CustomerDetailsActivity.class);
                break;
            case 3:
                intent.setClass(appContext2, ProductDetailsActivity.class);
                break;
        }
        intent.putExtra("fragmentId", fragmentId);
        intent.putExtra("index", itemPosition);
        appContext2.startActivity(intent);
    }

    /**
     * Here 11 and 33 select product details and 22 selects order details; backItemPosition is
     * passed as back_index.
     */
    public static void startDetailsActivityWithBack(int itemPosition,
                                                    int fragmentId,
                                                    int backItemPosition) {
        Intent intent = new Intent();
        switch (fragmentId) {
            case 11:
                intent.setClass(appContext2, ProductDetailsActivity.class);
                break;
            case 22:
                intent.setClass(appContext2, OrderDetailsActivity.class);
                break;
            case 33:
                intent.setClass(appContext2, ProductDetailsActivity.class);
                break;
        }
        intent.putExtra("index", itemPosition);
        intent.putExtra("fragmentId", fragmentId);
        intent.putExtra("back_index", backItemPosition);
        appContext2.startActivity(intent);
    }

    @Override
    public void showFragment(int position) {
        // Checking the drawer row and closing the drawer before delegating keeps the list
        // highlight in step with the shown fragment.
        drawerListView.setItemChecked(position, true);
        drawerLayout.closeDrawer(Gravity.LEFT);
        super.showFragment(position);
    }

    @Override
    public void loadDelayedContent() {
        new ContentLoader(baseContext, currentActivity).load();
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toggle must also receive configuration changes so its drawer indicator matches the
        // new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_pane);
        // Assigned before the fragment is shown, so detail launches from that fragment have a
        // context.
        appContext2 = baseContext;
        isTwoPane = false;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerListView = (ListView) findViewById(R.id.drawer_listView);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        AppInitializer ai = new AppInitializer(appContext2);
        drawerListView.setAdapter(ai.getDrawerAdapter());
        drawerListView.setOnItemClickListener(new DrawerItemClickListener(this));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle = new DrawerToggle(this, this,
                drawerLayout, R.drawable.ic_navigation_drawer,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        connectionsRadioGroup = (RadioGroup) findViewById(R.id.configsRadioGroup);
        registerForContextMenu(connectionsRadioGroup);
        registerForContextMenu((ImageButton)findViewById(R.id.ibConfigMenu));     
        String notifType = getIntent().getStringExtra("push_notif_type");
        // Only on a fresh start; when recreated, the restored fragment state is kept. new_order or
        // order_changed shows position 1, new_customer position 2, anything else or no
        // notification position 0.
        if (savedInstanceState == null) {
            if(notifType != null && (notifType.equals("new_order") || notifType.equals("order_changed")))
                	showFragment(1);
            else if(notifType != null && notifType.equals("new_customer"))
            		showFragment(2);
            else showFragment(0);
        }

        ai.initialize(false);
        // Kept in a field because getSlidingMenu returns it.
        slidingMenu = createSlidingMenu();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore, in onPostCreate, makes the toggle indicator match whether the
        // drawer is open or closed.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button to open or close the drawer; other items go to the
        // superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

}
