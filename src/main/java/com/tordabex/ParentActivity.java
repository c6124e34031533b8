package com.tordabex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.google.firebase.auth.FirebaseAuth;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.connection.Connection;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.events.ConnectionData;
import com.tordabex.products.details.ProductDetailsFragment;
import com.tordabex.products.list.ProductsFragment;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.utils.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.HashMap;
import java.util.List;

/**
 * Base activity of the phone and tablet shells. It holds the navigation drawer with the
 * connections of the app, the add, edit and delete connection dialogs, and what every screen
 * reaches through its host activity. Much of its state is in static fields, which are shared by
 * every subclass and outlive one instance; onCreate overwrites the context fields each time an
 * activity is created.
 */
public abstract class ParentActivity extends RequestPermissionPinCompatActivity {
    public static Context appContext;
    /**
     * Tag of the list screen in view. The panes set it when they show a list, and the list
     * fragments, adapters and LinearLayoutBehavior compare it with literal tags.
     */
    public static String dashboardFragmentTag = "dashboardFragment";
    /**
     * Time of the last back press on the first screen; a second press within 2000 ms of it exits.
     */
    private long lastBackPressTime;

    /**
     * Id of the current connection, -1 while there is none; kept for the old screens.
     */
    public static int selectedConnection = -1;

    public static HashMap fragmentStates = new HashMap();

    public static Handler handler;

    public Activity activity;
    public Context activityContext;

    public NavigationView drawerMenu;
    protected DrawerLayout drawerLayout;
    /**
     * Name of the current connection in the drawer header.
     */
    public TextView titleText;
    /**
     * The connections of the app, one radio button each, shown under the header while the header
     * is expanded.
     */
    public RadioGroup connectionsRadioGroup;
    private ImageView expandIcon;
    /**
     * Id of the connection the screens were last loaded for, -1 for none. The panes compare it with
     * the current connection when the drawer closes.
     */
    public int lastConnectionId = -1;

    /**
     * While true, the products entry opens the products found by barcode instead of the list.
     */
    private boolean barcodeSearchMode;

    private Disposable connectionChanges;
    private boolean listeningToCloud;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast sent on registration only tells the current state. Back online,
            // the screen in view loads again.
            if (isInitialStickyBroadcast() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                return;
            }
            refreshCurrentFragment();
        }
    };

    /**
     * Live push messages (new order, order changed, new customer) for the screens in view.
     */
    public abstract void handlePushMessage(ConnectionData data);

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public void setSkipRefresh(boolean skip) {
        barcodeSearchMode = skip;
    }

    public boolean isBarcodeSearchMode() {
        return barcodeSearchMode;
    }

    public void showToast(String message) {
        Toast.makeText(activityContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds the drawer menu and its header: tapping the connection name shows or hides the list of
     * connections, the button beside it opens the add, edit and delete options.
     */
    public void initDrawer() {
        if (drawerLayout == null) {
            drawerLayout = (DrawerLayout) findViewById(R.id.my_drawer_layout);
        }
        drawerMenu = (NavigationView) findViewById(R.id.navigation_view);
        View header = drawerMenu.getHeaderView(0);
        titleText = (TextView) header.findViewById(R.id.connection_title);
        expandIcon = (ImageView) header.findViewById(R.id.expand_collapse_icon);
        connectionsRadioGroup = (RadioGroup) header.findViewById(R.id.configsRadioGroup);
        header.findViewById(R.id.title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDrawerExpanded(connectionsRadioGroup.getVisibility() != View.VISIBLE);
            }
        });
        header.findViewById(R.id.ibConfigMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuBarItem(v);
            }
        });
        refreshConnections();
    }

    /**
     * Shows or hides the list of connections under the drawer header.
     */
    public void setDrawerExpanded(boolean expanded) {
        if (connectionsRadioGroup == null) {
            return;
        }
        connectionsRadioGroup.setVisibility(expanded ? View.VISIBLE : View.GONE);
        expandIcon.setImageResource(expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
    }

    /**
     * The tablet shell has no bottom bars of its own; the lists lay out theirs.
     */
    public void initBottomBars() {
    }

    /**
     * Reads the stored connections into the drawer, with the current one checked.
     */
    public void refreshConnections() {
        Connection current = MainApp.getInstance().getCurrentConnection();
        selectedConnection = current != null ? current.id : -1;
        if (connectionsRadioGroup != null) {
            // Rebuilt without the listener, so checking the current one changes nothing.
            connectionsRadioGroup.setOnCheckedChangeListener(null);
            // The group keeps its checked id when its buttons go; cleared, the new button is checked.
            connectionsRadioGroup.clearCheck();
            connectionsRadioGroup.removeAllViews();
            List<Connection> connections = new ConnectionRepository(activityContext).getConnections();
            for (Connection connection : connections) {
                RadioButton button = new RadioButton(activityContext);
                button.setId(connection.id);
                button.setText(connection.title);
                connectionsRadioGroup.addView(button);
            }
            if (current != null) {
                connectionsRadioGroup.check(current.id);
            }
            connectionsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The panes load their screens for the chosen connection when the drawer
                    // closes.
                    MainApp.getInstance().setCurrentConnectionById(checkedId);
                    updateTitle();
                }
            });
        }
        updateTitle();
    }

    /**
     * Puts the current connection's name in the drawer header and on the lists.
     */
    public void updateTitle() {
        Connection current = MainApp.getInstance().getCurrentConnection();
        if (titleText != null) {
            titleText.setText(current != null ? current.title : getString(R.string.conn_error_no_connections));
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && fragment.getView() != null) {
                ((BaseFragment) fragment).updateConnectionName();
            }
        }
    }

    /**
     * After a change of connection every list loads again; without a connection the lists are
     * emptied.
     */
    public void refreshFragments(boolean noConnection) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && ((BaseFragment) fragment).getPresenter() != null) {
                if (noConnection) {
                    ((BaseFragment) fragment).getPresenter().reset();
                } else {
                    ((BaseFragment) fragment).getPresenter().refresh();
                }
            }
        }
    }

    /**
     * Loads the list in view again.
     */
    public void refreshCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(dashboardFragmentTag);
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).getPresenter() != null) {
            ((BaseFragment) fragment).getPresenter().refresh();
        }
    }

    /**
     * Without any stored connection the user is asked to add one; the store needs the connector
     * module installed first, so the dialog also links to the installation instructions.
     */
    public void showInstallConnectorDialog() {
        if (!new ConnectionRepository(activityContext).hasConnections()) {
            showNoConnectionsDialog();
        }
    }

    public void showNoConnectionsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        alertDialog.setMessage(getResources().getString(R.string.conn_error_no_connections));
        alertDialog.setPositiveButton(getResources().getString(R.string.add_new_connection),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openConnectionOption(R.id.add_new);
                    }
                });
        alertDialog.setNeutralButton(getResources().getString(R.string.view_installation_instructions_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(MainApp.installHelpUrl)));
                    }
                });
        alertDialog.setNegativeButton(getResources().getString(R.string.btn_close), null);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * A connector module older than the latest build gets the upgrade message.
     */
    public void checkConnectorVersion() {
        Connection current = MainApp.getInstance().getCurrentConnection();
        if (current != null && current.moduleVersion > 0
                && !ModuleUpdateChecker.getInstance().isAtLeastMinimumVersion(current)) {
            ModuleUpdateChecker.getInstance().showUpgradeMessage(this,
                    getResources().getString(R.string.new_module_version_available), true, this);
        }
    }

    /**
     * Connections changed by the cloud sync or a local save refresh the drawer. A signed-in user's
     * connections are followed in the cloud while this activity lives.
     */
    public void subscribeConnectionChanges() {
        connectionChanges = MainApp.getInstance().getAppState().getDatabaseEvents()
                .filter(new Predicate<EventBus.DatabaseEvent>() {
                    @Override
                    public boolean test(EventBus.DatabaseEvent event) {
                        return event == EventBus.DatabaseEvent.CONNECTION;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EventBus.DatabaseEvent>() {
                    @Override
                    public void accept(EventBus.DatabaseEvent event) {
                        refreshConnections();
                    }
                });
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            MainApp.getInstance().getDataStore().listenConnections(this);
            listeningToCloud = true;
        }
    }

    public void openConnectionOption(int id){
        Intent settingsIntent = new Intent();
        switch (id){
            case R.id.add_new:
                // Separate request codes, 2224 for add and 2223 for edit, tell the results apart.
                settingsIntent.setClass(activityContext, ConnectionConfigActivity.class);
                startActivityForResult(settingsIntent, 2224);
                break;
            case R.id.edit_current:
                settingsIntent.setClass(activityContext, ConnectionConfigActivity.class);
                settingsIntent.setAction("edit_connection");
                startActivityForResult(settingsIntent, 2223);
                break;
            default:
                break;
        }
    }

    /**
     * Deleting takes the current connection; the panes pass true to be asked for confirmation
     * first.
     */
    public void showDeleteConnectionDialog(boolean confirm) {
        if (!confirm) {
            deleteCurrentConnection();
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
        alertDialog.setTitle(getResources().getString(R.string.str_confirmation));
        alertDialog.setMessage(getResources().getString(R.string.del_confirmation_text));
        alertDialog.setPositiveButton(getResources().getString(R.string.positive_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrentConnection();
                    }
                });
        alertDialog.setNegativeButton(getResources().getString(R.string.negative_button), null);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * The connection goes from the device or, for a signed-in user, from the cloud, whose sync then
     * removes it from the device; the first connection left becomes the current one.
     */
    private void deleteCurrentConnection() {
        Connection current = MainApp.getInstance().getCurrentConnection();
        if (current == null) {
            return;
        }
        if (listeningToCloud) {
            MainApp.getInstance().getDataStore().deleteConnection(current.uid)
                    .addOnCompleteListener(task -> showFirstConnection());
        } else {
            new ConnectionRepository(activityContext).deleteConnection(current.uid);
            showFirstConnection();
        }
    }

    private void showFirstConnection() {
        Connection first = new ConnectionRepository(activityContext).getFirstConnection();
        if (first != null) {
            MainApp.getInstance().setCurrentConnectionById(first.id);
        } else {
            MainApp.getInstance().clearCurrentConnection();
        }
        refreshConnections();
        lastConnectionId = first != null ? first.id : -1;
        refreshFragments(first == null);
        if (first == null) {
            showNoConnectionsDialog();
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            System.exit(0);
            finish();
            moveTaskToBack(true);
        } else {
            Toast.makeText(activityContext, getResources().getString(R.string.press_to_exit),
                    Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * 2224 (add) and 2223 (edit) come back from ConnectionConfigActivity, which made the saved
     * connection the current one. Scanner results that screens started on the activity are passed
     * on to those screens: 321 to the barcode search, 1000 to the pickup, 32123 to the order in
     * view and 1009 to the billing of the products list and product details.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment target = null;
        switch (requestCode) {
            case 2223:
            case 2224:
                if (resultCode == RESULT_OK) {
                    refreshConnections();
                    Connection current = MainApp.getInstance().getCurrentConnection();
                    lastConnectionId = current != null ? current.id : -1;
                    refreshFragments(current == null);
                    checkConnectorVersion();
                }
                break;
            case 321:
                target = fragmentManager.findFragmentByTag("productsSearchedByBarcodeFragment");
                break;
            case 1000:
                target = fragmentManager.findFragmentByTag("order_products_list_pickup");
                break;
            case 32123:
                target = fragmentManager.findFragmentByTag(dashboardFragmentTag);
                break;
            case 1009:
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof ProductsFragment && ((ProductsFragment) fragment).getBillingHelper() != null) {
                        ((ProductsFragment) fragment).getBillingHelper().handleActivityResult(requestCode, resultCode, data);
                    }
                    if (fragment instanceof ProductDetailsFragment && ((ProductDetailsFragment) fragment).getBillingHelper() != null) {
                        ((ProductDetailsFragment) fragment).getBillingHelper().handleActivityResult(requestCode, resultCode, data);
                    }
                }
                break;
        }
        if (target != null) {
            target.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static fields are replaced by whichever ParentActivity was created last.
        activityContext = appContext = activity = this;

        // Dialogs that change an order's status report back through the app's fragment manager.
        MainApp.getInstance().setFragmentManager(getSupportFragmentManager());

        handler = new Handler();

        Connection current = MainApp.getInstance().getCurrentConnection();
        selectedConnection = current != null ? current.id : -1;
        lastConnectionId = selectedConnection;

        // Paired with unregisterReceiver(connectivityReceiver) in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appContext == this) {
            appContext = getApplicationContext();
        }
        unregisterReceiver(connectivityReceiver);
        if (connectionChanges != null) {
            connectionChanges.dispose();
        }
        if (listeningToCloud) {
            MainApp.getInstance().getDataStore().stopListening();
        }
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Edit and delete need a current connection; without one, an error is shown instead.
     */
    public void selectMenuBarItem(View view) {
        PopupMenu popup = new PopupMenu(activityContext, view);
        popup.getMenuInflater().inflate(R.menu.drawer_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() != R.id.add_new && MainApp.getInstance().getCurrentConnection() == null) {
                    new ErrorHandler(activityContext, activity).showError(1555561);
                } else if (item.getItemId() == R.id.delete_current) {
                    showDeleteConnectionDialog(true);
                } else {
                    openConnectionOption(item.getItemId());
                }
                return true;
            }
        });
        popup.show();
	}

    /**
     * Swipe-to-refresh hint banner. hintState is 0 when hidden, 1 while the swipe hint is shown and 2
     * while refreshing.
     */
    public static class HintText extends FrameLayout {


        /**
         * Shows refreshing hint
         */
        public void showRefreshing() {
            hintTextView.setText(getResources().getText(R.string.swipe_down_refreshing));
            setVisibility(View.VISIBLE);
            hintState = 2;
            ParentActivity.handler.postDelayed(new HintShowTask(this), 800);
        }

        /**
         * Shows swipe to refresh hint
         */
        public void showSwipeHint() {
            // Already showing: returns early so the slide-in animation does not restart.
            if (hintState == 1) return;
            hintTextView.setText(getResources().getText(R.string.swipe_down_to_refresh));
            setVisibility(View.VISIBLE);
            this.setAlpha(1f);
            float height = hintTextView.getHeight();
            hintTextView.setY(-height);
            hintTextView.animate().y(0)
                    .setInterpolator(showInterpolator)
                    .setDuration(200);
            hintState = 1;
        }

        /**
         * Hides swipe to refresh hint
         */
        public void hideHint(){
            // Only the swipe hint (state 1) is hidden here; the refreshing state 2 is left untouched.
            if (hintState == 1) {
                float height = hintTextView.getHeight();
                hintTextView.animate().y(-height)
                        .setInterpolator(hideInterpolator)
                        .setDuration(200)
                        .start();
                this.animate().alpha(0f).setDuration(200);
                // The 300 ms delay outlasts the 200 ms slide and fade animations.
                ParentActivity.handler.postDelayed(new HintHideTask(this), 300);
                hintState = 0;
            }
        }

        private TextView hintTextView;
        private Interpolator showInterpolator;
        private Interpolator hideInterpolator;
        /**
         * Swipe to refresh hint state
         */
        int hintState;

        protected HintText(Context context) {
            super(context);
            hintTextView = new TextView(context);
            addView(hintTextView);
            showInterpolator = new DecelerateInterpolator();
            hideInterpolator = new AccelerateInterpolator();
        }

        /**
         * Posted after the refreshing hint and after the hide animation; both end with the banner gone.
         */
        static class HintShowTask implements Runnable {
            private final HintText hint;

            HintShowTask(HintText hint) {
                this.hint = hint;
            }

            @Override
            public void run() {
                hint.setVisibility(View.GONE);
                hint.hintState = 0;
            }
        }

        static class HintHideTask extends HintShowTask {
            HintHideTask(HintText hint) {
                super(hint);
            }
        }
    }
}
