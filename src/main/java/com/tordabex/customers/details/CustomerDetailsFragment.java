/*
 * Shows one customer's detail screen and hands all loading to a CustomerDetailsPresenter, which
 * calls back through the CustomerDetailsView methods to fill the header and reset or fill the tab
 * pages. The customer arrives through bind or from the saved state. The presenter is created in
 * onViewCreated, so bind checks whether it exists yet. The tab fragments are created once per
 * fragment instance, which lets bind and the presenter reach them before or after the view is
 * built. Email clicks, toolbar refresh and loaded orders are all routed back through the presenter
 * or the orders tab.
 */
package com.tordabex.customers.details;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.abandoned_carts.details.ProductsPagerAdapter;
import com.tordabex.customers.details.tabs.AddressesInfoTab;
import com.tordabex.customers.details.tabs.CustomerInfoTab;
import com.tordabex.customers.details.tabs.CustomerOrdersTab;
import com.tordabex.customers.details.tabs.MoreAdressesTab;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.orders.OrderModel;
import com.tordabex.ui.OrderCallback;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.utils.StringUtils;

import org.json.JSONObject;

public class CustomerDetailsFragment extends BaseDetailFragment implements CustomerDetailsView, OrderCallback {
    /**
     * Adapter for the ViewPager, built in setupTabs; it holds the orders and addresses pages and
     * supplies each tab's custom view.
     */
    private ProductsPagerAdapter pagerAdapter;
    /**
     * Current customer; it is kept in the saved state under "item" and passed to the presenter,
     * which also updates its name, date and email after a load.
     */
    private CustomerModel customer;
    private TextView title, date_textview, total_textview, email_textview;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Row that wraps the email value; it is hidden until a load succeeds and opens a mail chooser
     * when tapped.
     */
    private View email_container;

    //ABSTRACT IMPLEMENTATION

    @Override
    public void bind(Object objectToBind) {
        // The caller must pass a CustomerModel, or the cast throws.
        this.customer = (CustomerModel) objectToBind;
        // The presenter only exists after onViewCreated; if bind comes earlier, onViewCreated
        // hands the stored customer over instead.
        if (loader != null) {
            ((CustomerDetailsPresenter) loader).setCustomer(customer);
        }
        // The orders tab is a field initializer, so it can take the customer even before the view
        // exists.
        ordersTab.setCustomer(this.customer);
    }

    //PUBLIC API

    @Override
    public void setName(String name) {nameView.setText(name);}
    @Override
    public void setIdText(String name) {title.setText(name);}
    @Override
    public void setDate(String date) {date_textview.setText(date);}
    /**
     * The value goes through StringUtils.fromHtml, so markup in the total string is rendered
     * instead of shown as raw text.
     */
    @Override
    public void setTotal(String total) {total_textview.setText(StringUtils.fromHtml(total));}
    @Override
    public void setEmail(String email) {email_textview.setText(email);}
    @Override
    public void showEmail() {
        email_container.setVisibility(View.VISIBLE);
    }
    @Override
    public void hideEmail() {
        email_container.setVisibility(View.GONE);
    }

    /**
     * This and the other reload and clear methods are the reset hooks the presenter calls before
     * each request.
     */
    @Override
    public void reloadOrders() {
        ordersTab.reset();
    }

    public void bindAddresses(JSONObject data) {
        addressesTab.setItem(data);
    }

    @Override
    public void showOrders(JSONObject data) {
        ordersTab.setItem(data);
    }

    @Override
    public void reloadAddresses() {
        addressesTab.clearContent();
    }

    @Override
    public void clearMoreAddresses() {
        moreAddressesTab.clearAddresses();
    }

    @Override
    public void reloadSummary() {
        summaryTab.clearCards();
    }

    /**
     * ACTION_SEND with the message/rfc822 type limits the chooser to mail-capable apps, and
     * EXTRA_EMAIL has to be a String array even for one recipient.
     */
    @Override
    public void sendEmail(String email) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        StringUtils.startIntent(getActivity(), getResources(), i);
    }

    //LIFECYCLE

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the customer under the same "item" key that onSaveInstanceState writes.
        if (savedInstanceState != null)
            this.customer = savedInstanceState.getParcelable("item");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root goes into the inherited view field before the child views are looked
        // up from it.
        view = inflater.inflate(R.layout.fragment_customer_details, container, false);
        email_container = view.findViewById(R.id.container_email);
        date_textview = (TextView) view.findViewById(R.id.date_value);
        total_textview = (TextView) view.findViewById(R.id.total_value);
        title = (TextView) view.findViewById(R.id.title_id);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        email_textview = (TextView) view.findViewById(R.id.value_email);
        email_textview.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Has to run after tabLayout and viewPager are found, because it wires them together.
        setupTabs();
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A new presenter is made each time the view is created; giving it the customer triggers
        // its first refresh.
        loader = new CustomerDetailsPresenter(this);
        ((CustomerDetailsPresenter) loader).setCustomer(customer);
        email_container.setOnClickListener(emailClickListener);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again, the extra addresses lists are expanded.
        if (!hidden)
            moreAddressesTab.expandLists();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("item", customer);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final Menu toolbarMenu = toolbar.getMenu();
        // The toolbar menu is cleared before inflating, so repeated calls do not stack duplicate
        // items.
        toolbarMenu.clear();
        inflater.inflate(R.menu.details_menu, toolbarMenu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Any item in the menu reloads the data, and false leaves the click to other
                // handlers.
                loader.refresh();
                return false;
            }
        });
    }

    private void setupTabs() {
        pagerAdapter = new ProductsPagerAdapter(getChildFragmentManager(), getActivity(), tabLayout);
        pagerAdapter.addFragment(ordersTab, R.string.title_orders, null);
        pagerAdapter.addFragment(addressesTab, R.string.str_addresses, null);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);
        int count = tabLayout.getTabCount();
        // With two pages the limit is 1, so both pages stay alive when the user switches tabs.
        viewPager.setOffscreenPageLimit(count - 1);
        // The tabs are replaced with the adapter's custom views only after setupWithViewPager has
        // created them.
        for (int i = 0; i < count; i += 1) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null)
                tab.setCustomView(pagerAdapter.getTabView(i));
        }
    }

    /**
     * These are created once per fragment instance, so the presenter's reset calls and bind always
     * find them.
     */
    public CustomerOrdersTab ordersTab = new CustomerOrdersTab();
    public CustomerInfoTab summaryTab = new CustomerInfoTab();
    public AddressesInfoTab addressesTab = new AddressesInfoTab();
    public MoreAdressesTab moreAddressesTab = new MoreAdressesTab();

    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This runs only for the email container, the only view this listener is attached to.
            if (v.getId() == R.id.container_email) {
                ((CustomerDetailsPresenter) loader).emailCustomer();
            }
        }
    };

    @Override
    public void onOrderLoaded(OrderModel item) {
        // An order loaded elsewhere is appended to the orders page.
        if (ordersTab != null)
            ordersTab.addOrder(item);
    }
}
