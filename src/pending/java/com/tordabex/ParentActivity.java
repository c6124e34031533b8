package com.PelvaVel.MobileAssistant;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.connection_config.ConnectionConfigActivity;
import com.PelvaVel.MobileAssistant.database.ConnectionDatabase;
import com.PelvaVel.MobileAssistant.session.SessionState;
import com.PelvaVel.MobileAssistant.orders.OrdersFragment;
import com.PelvaVel.MobileAssistant.orders.FilterDialog;
import com.PelvaVel.MobileAssistant.preferences.PreferencesActivity;
import com.PelvaVel.MobileAssistant.widgets.WidgetConnectionItem;
import com.PelvaVel.MobileAssistant.dashboard.DashboardFragment;
import com.PelvaVel.MobileAssistant.customers.CustomersFragment;
import com.PelvaVel.MobileAssistant.products.ProductsFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base activity for the app's screens. Much of its state is in static fields, which are shared by
 * every subclass and outlive one instance; onCreate overwrites the context and manager fields each
 * time an activity is created.
 */
public abstract class ParentActivity extends FragmentActivity implements FragmentSelectionListener{
    public Context baseContext;
    public static Context appContext;
    /**
     * Tag of the fragment that showFragment last made current. onBackPressed and the menu code
     * compare it with literal tags, so these strings must match the ones set in showFragment.
     */
    public static String currentFragmentTag = "dashboardFragment";
    /**
     * Time of the last back press on the dashboard; a second press within 2000 ms of it exits.
     */
    private long lastBackPressTime;
    /**
     * Earliest time at which back may close the sliding menu again; it is set 1000 ms ahead after
     * each close.
     */
    private long lastMenuToggleTime;

    public static boolean restoreInProgress = false;
    public static boolean isTwoPane;
    public static String pendingSelection;

    public DashboardFragment dashboardFragment = new DashboardFragment();
	public OrdersFragment ordersFragment = new OrdersFragment();
    public CustomersFragment customersFragment = new CustomersFragment();
	public ProductsFragment productsFragment = new ProductsFragment();
    public MenuFragment menuFragment = new MenuFragment();
    FilterDialog filterDialog;

    public static FragmentManager fragmentManager;
	AppInitializer filterManager;
    ConnectionDatabase connectionDatabase;
    public PreferenceController preferences;

    public static HashMap fragmentStates = new HashMap();
    public static HashMap sessionCache = new HashMap();
    /**
     * -1 means no connection has been chosen yet; onCreate fills it from preferences or from the
     * first stored connection.
     */
    public static int selectedConnection = -1;
    public static SessionState sessionState = new SessionState();
    public static boolean dataLoaded = false;
    public static boolean ordersReloadNeeded = false;
    public static boolean filterPending = false;
    public static String menuFragmentTag;

    public static ParentActivity$HintText hintText;
    public static Handler handler;

    protected final org.a.a.a.a billingHelper = org.a.a.a.ag.a(this, MainApp.getInstance().getBillingProcessor());

    public static Activity currentActivity;
    float displayDensity;

    boolean firstLaunch = true;
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    private BroadcastReceiver fragmentChangeReceiver = new FragmentChangeReceiver(this);

    public static RadioGroup connectionsRadioGroup;
    public static RadioGroup getConnectionsRadioGroup() {
        return connectionsRadioGroup;
    }

    @Override
    public void selectFragment(int position) {
        if (position != -1) {
            if (position == 1) {
                if (pendingSelection != null) {
                    ordersReloadNeeded = true;
                }
                pendingSelection = null;
            }
            showFragment(position);
        }
    }

    /**
     * A "left_2" entry in the filter map hides both filter and sort. Otherwise filter is visible;
     * on the dashboard sort is hidden and the filter icon reflects the filter text, and on other
     * fragments sort is shown. The null checks cover menus that lack these items.
     */
    public void updateMenuItems(Menu menu) {
        MenuItem sortItem = menu.findItem(R.id.sort_by);
        MenuItem filterItem = menu.findItem(R.id.show_filter);

        // Built on demand when filterManager has not been set yet.
        if (filterManager == null) {
            filterManager = new AppInitializer(baseContext);
        }
        HashMap filterMap = filterManager.getFilterMap();
        if (!filterMap.isEmpty() && filterMap.containsKey("left_2")) {
            if (filterItem != null) filterItem.setVisible(false);
            if (sortItem != null) sortItem.setVisible(false);
        } else {
            if (filterItem != null) filterItem.setVisible(true);
            if (currentFragmentTag.equals("dashboardFragment")) {
                if (sortItem != null) sortItem.setVisible(false);

                if (filterItem != null) {
                    String filterText = filterManager.getFilterText();
                    // Non-empty filter text switches to the "filtered" icon so that an active
                    // filter is visible in the action bar.
                    if (filterText != null && filterText.length() > 0) {
                        filterItem.setIcon(getResources().getDrawable(R.drawable.ic_action_filtered));
                    } else {
                        filterItem.setIcon(getResources().getDrawable(R.drawable.ic_action_filter));
                    }
                }
            } else {
                if (sortItem != null) sortItem.setVisible(true);
            }
        }
    }

    /**
     * Builds a right-side menu that dragging over the content cannot open (TOUCHMODE_NONE).
     * Two-pane layouts get a fixed behind width; single-pane layouts get an offset from the screen
     * edge instead.
     */
    public SlidingMenu createSlidingMenu() {
        // customize the SlidingMenu
        SlidingMenu slidingMenu = new SlidingMenu(baseContext);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadowright);
        slidingMenu.setFadeDegree(0.20f);

        // Needs currentActivity, which ParentActivity.onCreate assigns, so subclasses must call
        // this after super.onCreate.
        slidingMenu.attachToActivity(currentActivity, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setSlidingEnabled(true);
        if (isTwoPane) {
            slidingMenu.setBehindWidthRes(R.dimen.slidingMenuBehindWidth);
        } else {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
        }

        slidingMenu.setOnOpenedListener(new MenuOpenedListener(this, slidingMenu));
        slidingMenu.setOnClosedListener(new MenuClosedListener(this));
        return slidingMenu;
    }

    public abstract void loadDelayedContent();

	public abstract SlidingMenu getSlidingMenu();

    public void setConnectionsRadioGroup(RadioGroup radioGroup) {
        connectionsRadioGroup = radioGroup;
    }

    /**
     * Positions: -1 menu, 0 dashboard, 1 orders, 2 customers, 3 products. Any other value leaves
     * currentFragmentTag unchanged and commits nothing. Each fragment is added to the container
     * under its tag the first time; after that the instance found by tag is used.
     */
    public void showFragment(int position) {
        Fragment fragment = null, currentFragment;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Captured before the branches overwrite currentFragmentTag, so that the outgoing fragment
        // can still be found by its tag.
        String previousFragmentTag = currentFragmentTag;

        if (position == -1) {
            fragment = menuFragment;
            currentFragmentTag = "menuFragment";
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (position == 0) {
            fragment = dashboardFragment;
            currentFragmentTag = "dashboardFragment";
            setTitle(getResources().getString(R.string.title_dashboard));
        } else if (position == 1) {
            fragment = ordersFragment;
            currentFragmentTag = "ordersFragment";
            setTitle(getResources().getString(R.string.title_orders));
        } else if (position == 2) {
            fragment = customersFragment;
            currentFragmentTag = "customersFragment";
            setTitle(getResources().getString(R.string.title_customers));
        } else if (position == 3) {
            fragment = productsFragment;
            currentFragmentTag = "productsFragment";
            setTitle(getResources().getString(R.string.title_products));
        }
        if (fragment != null) {
            // Acts on the outgoing fragment only when the tag actually changes; reselecting the
            // current position leaves it alone.
            if (!previousFragmentTag.equals(currentFragmentTag)) {
                currentFragment = fragmentManager.findFragmentByTag(previousFragmentTag);
                if (currentFragment != null) {
                    fragmentTransaction.b(currentFragment);
                }
            }
            Bundle args = new Bundle();
            // Looked up by tag, so an instance the fragment manager already holds is reused
            // instead of a second one being added.
            Fragment previousFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
            // First use of this tag: the field instance gets an empty argument bundle and is added
            // under the tag.
            if (previousFragment == null) {
                fragment.b(args);
                fragmentTransaction.add(R.id.container_view_layout, fragment, currentFragmentTag);
            } else {
                fragmentTransaction.c(previousFragment);
            }
            fragmentTransaction.a();
        }
	}

    public void openConnectionOption(int id){
        Intent settingsIntent = new Intent();
        switch (id){
            case R.id.add_new_connect:
                settingsIntent.setClass(baseContext, ConnectionConfigActivity.class);
                settingsIntent.setAction("add_connection");
                startActivity(settingsIntent);
                break;
            default:
                break;
        }
    }

    void registerConfigListener() {
        billingHelper.f().a(new ConfigUpdateListener(this));
    }

    /**
     * A null or empty connection list prompts the user to add a connection; otherwise the
     * connections are loaded by LoadConnectionsTask.
     */
    public void checkConnections() {
        List connectionsList = connectionDatabase.getConnections();
        if (connectionsList == null || connectionsList.isEmpty()) {
            showNoConnectionsDialog();
        } else {
            LoadConnectionsTask connectionsTask = new LoadConnectionsTask(this);
            connectionsTask.execute();
        }
    }

    public void showNoConnectionsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(baseContext);
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        alertDialog.setMessage(getResources().getString(R.string.conn_error_no_connections));
        alertDialog.setPositiveButton(getResources().getString(R.string.add_new_connection),
                new AddConnectionClickListener(this));
        alertDialog.setNegativeButton(getResources().getString(R.string.btn_close),
                new CancelClickListener(this));
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    public void showDeleteConfirmation() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(baseContext);
        alertDialog.setTitle(getResources().getString(R.string.str_confirmation));
        alertDialog.setMessage(getResources().getString(R.string.del_confirmation_text));
        alertDialog.setPositiveButton(getResources().getString(R.string.positive_button),
                new ConfirmDeleteListener(this));
        alertDialog.setNegativeButton(getResources().getString(R.string.negative_button),
                new CancelDeleteListener(this));
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // restoreFragmentState reads the top back-stack entry, so it must run before
            // super.onBackPressed pops that entry.
            if (isTwoPane) {
                TwoPaneActivity.restoreFragmentState();
            }
            super.onBackPressed();
            return;
        }
        boolean slideMenuButtonsLayoutExists = false;
        SlidingMenu slidingMenu = getSlidingMenu();
        if (slidingMenu != null &&
                slidingMenu.getSecondaryMenu() != null &&
                slidingMenu.getSecondaryMenu().isShown()) {
            slideMenuButtonsLayoutExists = true;
        }

        // Close menu if it is shown
        if ((slideMenuButtonsLayoutExists) && lastMenuToggleTime < System.currentTimeMillis()) {
            lastMenuToggleTime = System.currentTimeMillis() + 1000;
            slidingMenu.b();
        } else if (!currentFragmentTag.equals("dashboardFragment")) {
            if (isTwoPane) {
                MenuFragment.clearSelection(0);
            }
            showFragment(0);
        } else if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            System.exit(0);
            finish();
            moveTaskToBack(true);
        } else {
            Toast.makeText(baseContext, getResources().getString(R.string.press_to_exit),
                    Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        filterManager.refreshLayout();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent settingsIntent = new Intent();
        switch (item.getItemId()) {
            case R.id.add_new_connect:
                settingsIntent.setClass(baseContext, ConnectionConfigActivity.class);
                settingsIntent.setAction("add_connection");
                startActivity(settingsIntent);
                break;
            case R.id.edit_connect:
                settingsIntent.setClass(baseContext, ConnectionConfigActivity.class);
                settingsIntent.putExtra("currentConnect", selectedConnection);
                settingsIntent.setAction("edit_connection");
                startActivity(settingsIntent);
                break;
            case R.id.delete_connect:
                showDeleteConfirmation();
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added to the window, so this
        // comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);

        // The static fields are replaced by whichever ParentActivity was created last.
        baseContext = appContext = currentActivity = this;

        setProgressBarIndeterminate(true);

        preferences = new PreferenceController(baseContext);
        billingHelper.e();
        registerConfigListener();

        // Static, so TwoPaneActivity.restoreFragmentState and other static code can use it.
        fragmentManager = this.getSupportFragmentManager();
        connectionDatabase = new ConnectionDatabase(baseContext);
        connectionDatabase.open();

        handler = new Handler();

        // Enables displaying custom views in action bar
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        displayDensity = getResources().getDisplayMetrics().density;

        LocalBroadcastManager.getInstance(baseContext).registerReceiver(fragmentChangeReceiver,
                new IntentFilter("changeFragmentFromDashboard"));

        // Get selected connection from Shared Preferences
        String currentConnectID = preferences.getString("current_connection");
        // PreferenceController.getString returns "" for a missing key, so the empty check is the
        // one that catches an unset value.
        if (currentConnectID != null && !currentConnectID.equals("")) {
            selectedConnection = Integer.valueOf(currentConnectID);
        } else {
            // With no saved choice, the first column of the first stored connection becomes the
            // selection; later rows only advance the counter.
            List connection = connectionDatabase.getConnections();
            if (!connection.isEmpty()) {
                int index = 0;
                Iterator iter = connection.iterator();
                while (iter.hasNext()) {
                    List<String> arrayAdapter = (List) iter.next();
                    if (index == 0) selectedConnection = Integer.valueOf(arrayAdapter.get(0));
                    index++;
                }
			}
		}

        // Must exist before checkConnections and the menu code, which both use it.
        filterManager = new AppInitializer(baseContext);
        filterManager.refreshLayout();

        checkConnections();

        // Paired with unregisterReceiver(connectivityReceiver) in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        int currentConnectPosition = -1;
        String currentConnectName = "";
        boolean showOptions = false;
        if (connectionsRadioGroup.getChildCount() > 0) {
            currentConnectPosition = connectionsRadioGroup.indexOfChild(
                    connectionsRadioGroup.findViewById(connectionsRadioGroup.getCheckedRadioButtonId()));
            currentConnectName = ((WidgetConnectionItem) filterManager.getConnectionItems().get(currentConnectPosition)).getConnectionName();
            showOptions = true;
        }
        switch (view.getId()) {
            case R.id.configsRadioGroup:
                menu.setHeaderTitle(getResources().
                        getString(R.string.store_connection_options));
                if (showOptions == true) {
                    menu.add(0, R.id.edit_connect, 0,
                            getResources().getString(R.string.action_edit_conn) +
                                    " \"" + currentConnectName + "\"");
                    menu.add(0, R.id.delete_connect, 1,
                            getResources().getString(R.string.delete_connection) +
                                    " \"" + currentConnectName + "\"");
                }
                break;
            case R.id.ibConfigMenu:
                menu.setHeaderTitle(getResources().
                        getString(R.string.store_connection_options));
                menu.add(0, R.id.add_new_connect, 0,
                        getResources().getString(R.string.add_new_connection));
                if (showOptions) {
                    menu.add(0, R.id.edit_connect, 0,
                            getResources().getString(R.string.action_edit_conn) +
                                    " \"" + currentConnectName + "\"");
                    menu.add(0, R.id.delete_connect, 1,
                            getResources().getString(R.string.delete_connection) +
                                    " \"" + currentConnectName + "\"");
                }
                break;
            default:
                super.onCreateContextMenu(menu, view, contextMenuInfo);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared before inflating so that rebuilding the menu does not duplicate its items.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_w_filter, menu);
        updateMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
        // Static, so a fresh map is assigned and the next activity starts with an empty cache.
        sessionCache = new HashMap();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent settingsIntent = null;
        Fragment fragment = null;

        switch (item.getItemId()) {
            case R.id.add_new_connect:
                openConnectionOption(R.id.add_new_connect);
                break;
            case R.id.refresh_list:
				filterManager.refreshConnections(false);
                break;
            case R.id.app_settings:
                settingsIntent = new Intent();
                settingsIntent.setClass(baseContext, PreferencesActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.show_filter:
                // On the dashboard, when the fragment exists and passes its check, a single
                // FilterDialog is created and reused. In every other case the call goes to the
                // sliding menu.
                fragment = fragmentManager.findFragmentByTag(currentFragmentTag);
                if (currentFragmentTag.equals("dashboardFragment") &&
                        fragment != null && fragment.i()) {
                    if (filterDialog == null)
                        filterDialog = new FilterDialog(baseContext, "dashboardFragment");
                    filterDialog.show(null);
                } else {
                    getSlidingMenu().b();
                }
                break;
            case android.R.id.home:
                // Home/up behaves exactly like the back key.
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void selectMenuBarItem(View view) {
        switch (view.getId()) {
            case R.id.ibConfigMenu:
                // Uses currentActivity, the last ParentActivity created, rather than this
                // instance.
                currentActivity.openContextMenu(view);
                break;
            default:
                break;
        }
	}
}
