/*
 * Runs an order's pickup screen: a single products tab in a ViewPager, a barcode field with
 * typed-search and camera-scan buttons, and a Done button. In onActivityCreated it creates an
 * OrderDetailsPresenter, hands it the order, and from then on the presenter drives the screen
 * through the OrderDetailsView methods below (header text, product list, count, input enabling).
 * The order arrives through bind, or from the saved state under the "item" key after recreation.
 * Completion is reported either by the product highlighter, with this fragment as its
 * PickupCallback, or by an activity result. An activity result only sets needsRefresh, and
 * onResume then calls onAllItemsTaken.
 */
package com.tordabex.orders.details2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.orderstatus.OrderStatusDialog;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.detail.tabs.OrderProductsFragment;
import com.tordabex.pickup.ProductListAdapter;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.InputMethodUtils;
import com.tordabex.utils.ProductHighlighter;

import java.util.ArrayList;

import org.json.JSONArray;

public class OrderDetailsFragment extends BaseDetailFragment
        implements ProductListAdapter.PickupCallback, OrderDetailsView {
    private TabLayout tabLayout;
    private OrderTabsAdapter tabsAdapter;
    private ViewPager viewPager;
    /**
     * Created eagerly so the same instance can be added as tab 0 in setupTabs and read by
     * searchProducts, setProducts and handleProductsResult.
     */
    public OrderProductsFragment productsList = new OrderProductsFragment();
    private EditText barcodeInput;
    private View typedBarcodeButton;
    private ImageButton scannedBarcodeButton;
    private Button doneButton;
    private OrderModel order;
    private TextView orderIdText;
    private TextView customerNameText;
    /**
     * Set by handleProductsResult when the returned list is fully taken; onResume consumes it
     * once, so the status dialog opens after the fragment resumes rather than inside
     * onActivityResult.
     */
    private boolean needsRefresh = false;

    private void setupBarcodeListeners() {
        barcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not handled
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // not handled
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The typed-search button follows the field's contents: typing one character
                // enables it, and clearing the field disables it again.
                typedBarcodeButton.setEnabled(s.length() > 0);
            }
        });

        barcodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter needs a non-null KeyEvent; the search action starts a search even when it
                // arrives with a null event.
                if (EditorInfo.IME_ACTION_SEARCH == actionId || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    searchProducts();
                }
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs after the search.
                return false;
            }
        });
    }

    /**
     * Must run after onCreateView has looked up tabLayout and viewPager, because it uses both.
     */
    private void setupTabs() {
        tabsAdapter = new OrderTabsAdapter(getChildFragmentManager(), getActivity(), tabLayout);
        // A null count hides the tab's count label until setProductsCount reports a number.
        tabsAdapter.addTab(productsList, R.string.title_products, null);
        viewPager.setAdapter(tabsAdapter);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);
        int tabCount = tabLayout.getTabCount();
        // Sized from the tab count so every other page stays alive; with the single tab added
        // above this asks for 0.
        viewPager.setOffscreenPageLimit(tabCount - 1);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            // Only tab 0 gets a custom view, and updateTabCount can only show a count on a tab
            // that has one.
            tab.setCustomView(tabsAdapter.createTabView(0));
        }
    }

    private void searchProducts() {
        // Passes the list's current adapter items, the typed text, the literal 1 and this fragment
        // as the callback, then hides the keyboard whether or not anything matched.
        ProductHighlighter.processScannedCode((RecyclerView) view.findViewById(R.id.recycler_view), productsList.getAdapter().getItems(), barcodeInput.getText().toString(), 1, this);
        InputMethodUtils.hideKeyboard(activity, barcodeInput.getWindowToken());
    }

    @Override
    public void setOrderIdText(String id_order) {
        orderIdText.setText(id_order);
    }

    /**
     * Runs once every product is picked. It opens the status dialog, shows Done, and locks barcode
     * entry. In two-pane mode the inputs stay visible but disabled.
     */
    @Override
    public void onAllItemsTaken() {
        OrderStatusDialog statusDialog = OrderStatusDialog.newInstance(order);
        statusDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "fragment_products_list_pickup_finish");
        doneButton.setVisibility(View.VISIBLE);
        if (!MainApp.getInstance().isTwoPane()) {
            barcodeInput.setVisibility(View.GONE);
            typedBarcodeButton.setVisibility(View.GONE);
            scannedBarcodeButton.setVisibility(View.GONE);
        }
        barcodeInput.setText("");
        barcodeInput.setEnabled(false);
        // Disabling the scan button here also makes later taps on it return early in the click
        // listener.
        ButtonUtils.setImageButtonEnabled(activity, false, scannedBarcodeButton, R.drawable.ic_action_order_products_list_pickup_scan);
    }

    @Override
    public void resetProducts() {
        productsList.clearItems();
    }

    @Override
    public void enableBarcodeInput() {
        barcodeInput.setEnabled(true);
    }

    @Override
    public void clearBarcodeInput() {
        barcodeInput.setText("");
    }

    @Override
    public void disableBarcodeInput() {
        barcodeInput.setEnabled(false);
    }

    /**
     * One listener serves Done, typed search and camera scan, dispatching on the clicked view's
     * id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_done:
                    OrderStatusDialog statusDialog = OrderStatusDialog.newInstance(order);
                    statusDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "fragment_products_list_pickup_finish");
                    break;
                case R.id.search_by_typed_barcode:
                    searchProducts();
                    break;
                case R.id.search_by_scanned_barcode:
                    // The scan button can be disabled by disableScanButton or onAllItemsTaken;
                    // taps on it are then ignored.
                    if (!scannedBarcodeButton.isEnabled()) {
                        return;
                    }
                    // The cast assumes the hosting activity is a
                    // RequestPermissionPinCompatActivity; any other host throws ClassCastException
                    // here.
                    RequestPermissionPinCompatActivity pinCompatActivity = (RequestPermissionPinCompatActivity) activity;
                    pinCompatActivity.requestCameraPermission();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only the pickup container is shown; the edit-status and create containers share this
        // layout but stay hidden.
        view.findViewById(R.id.container_edit_status).setVisibility(View.GONE);
        view.findViewById(R.id.container_create).setVisibility(View.GONE);
        view.findViewById(R.id.container_product_pickup).setVisibility(View.VISIBLE);
        // The presenter goes into the inherited loader field and gets the order before super runs;
        // its setOrder starts a refresh when no order was set before.
        loader = new OrderDetailsPresenter(this);
        ((OrderDetailsPresenter) loader).setOrder(order);
        super.onActivityCreated(savedInstanceState);
        // Without an order the button and toolbar listeners are never attached, so those controls
        // do nothing.
        if (order == null) {
            return;
        }
        onHiddenChanged(false);
        doneButton.setOnClickListener(buttonClickListener);
        scannedBarcodeButton.setOnClickListener(buttonClickListener);
        typedBarcodeButton.setOnClickListener(buttonClickListener);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        // Only request code 1000 is handled; other codes are dropped even when the result is OK.
        final int REQUEST_PRODUCT_LIST = 1000;
        if (requestCode == REQUEST_PRODUCT_LIST) {
            handleProductsResult(data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the order stored by onSaveInstanceState under the same "item" key; on a first
        // creation the order comes from bind instead.
        if (null != savedInstanceState) {
            order = savedInstanceState.getParcelable("item");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are inflated into the toolbar's own menu, not the passed menu, and cleared first
        // so repeated calls do not duplicate entries.
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        inflater.inflate(R.menu.details_menu, toolbarMenu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.refresh_list) {
                    loader.refresh();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is stored in the inherited view field before super.onCreateView; super's
        // return value is ignored and this layout is returned.
        view = inflater.inflate(R.layout.fragment_order_details, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        barcodeInput = (EditText) view.findViewById(R.id.barcode_text);
        typedBarcodeButton = view.findViewById(R.id.search_by_typed_barcode);
        scannedBarcodeButton = (ImageButton) view.findViewById(R.id.search_by_scanned_barcode);
        doneButton = (Button) view.findViewById(R.id.btn_done);
        orderIdText = (TextView) view.findViewById(R.id.title_id);
        TextView nameText = (TextView) view.findViewById(R.id.title_name);
        TextView dateText = (TextView) view.findViewById(R.id.date_value);
        TextView totalText = (TextView) view.findViewById(R.id.total_value);
        customerNameText = (TextView) view.findViewById(R.id.customer_name);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // Tabs and listeners are set up only after every view lookup above, since both use those
        // fields.
        setupTabs();
        setupBarcodeListeners();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item is treated as back navigation.
        getActivity().onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            // Cleared before the call so the completion dialog opens only once per flagged result.
            needsRefresh = false;
            onAllItemsTaken();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("item", order);
    }

    @Override
    public void enableScanButton() {
        ButtonUtils.setImageButtonEnabled(activity, true, scannedBarcodeButton, R.drawable.ic_action_order_products_list_pickup_scan);
    }

    @Override
    public void setCustomerName(String customerName) {
        customerNameText.setText(customerName);
    }

    @Override
    public void disableScanButton() {
        ButtonUtils.setImageButtonEnabled(activity, false, scannedBarcodeButton, R.drawable.ic_action_order_products_list_pickup_scan);
    }

    public OrderProductsFragment getProductsList() {
        return productsList;
    }

    @Override
    public void setProducts(JSONArray products) {
        productsList.setItem(products);
    }

    @Override
    public void bind(Object item) {
        // The presenter does not exist before onActivityCreated; in that case onActivityCreated
        // later passes the stored order to it.
        order = (OrderModel) item;
        if (loader != null) {
            ((OrderDetailsPresenter) loader).setOrder(order);
        }
    }

    @Override
    public void setProductsCount(int productsCount) {
        // Before onCreateView the adapter is null and the count is dropped, not queued.
        if (tabsAdapter != null) {
            tabsAdapter.updateTabCount(0, productsCount);
        }
    }

    private void handleProductsResult(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            // The returned list replaces the adapter's items; the completion dialog is deferred
            // through needsRefresh to onResume.
            ArrayList items = extras.getParcelableArrayList("products_list");
            if (items != null) {
                productsList.getAdapter().setItems(items);
                if (ProductListAdapter.allItemsTaken(items)) {
                    needsRefresh = true;
                }
            }
        }
    }
}
