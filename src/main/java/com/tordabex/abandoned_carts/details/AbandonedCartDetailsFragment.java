/*
 * Shows the details of one abandoned cart: header texts, contact rows and a single products tab.
 * The fragment builds the views and tabs in onCreateView, then onViewCreated creates the presenter
 * in the inherited loader field and hands it the cart. From then on the presenter pushes texts,
 * visibility and product lists back through the AbandonedCartDetailsView methods. The cart model
 * lives in cartModel, which is saved to and restored from the instance Bundle under "item", and
 * bind may supply it before or after the presenter exists.
 */
package com.tordabex.abandoned_carts.details;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.abandoned_carts.details2.AbandonedCartProductsFragment;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.products.ProductModel;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.utils.StringUtils;

import java.util.List;

public class AbandonedCartDetailsFragment extends BaseDetailFragment implements AbandonedCartDetailsView {

    /**
     * Created with the fragment and reused across view recreation, so products pushed by
     * showProducts and the pagination reset in clearProducts always reach this one instance.
     */
    public AbandonedCartProductsFragment productsView = new AbandonedCartProductsFragment();

    private ViewPager viewPager;
    private ProductsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private TextView totalText;
    private TextView idText;
    private TextView dateText;

    private AbandonedCartModel cartModel;
    private TextView customerText, registeredText, emailText, phoneText;
    private View customerContainer, phoneContainer, emailContainer, registeredContainer;

    /**
     * One listener is shared by the phone and email rows and dispatches on the clicked view's id,
     * so any other id does nothing. Both branches cast loader, so it must already be the
     * presenter; onViewCreated sets it before attaching the listener.
     */
    private View.OnClickListener containerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.container_phone:
                    ((AbandonedCartDetailsPresenter) loader).callPhone();
                    break;

                case R.id.container_email:
                    ((AbandonedCartDetailsPresenter) loader).emailCustomer();
                    break;
            }
        }
    };

    /**
     * Custom tab views are set after setupWithViewPager because that call rebuilds the tabs from
     * the adapter and would drop any custom view set earlier. The offscreen limit of count - 1
     * keeps every tab's page in memory; with the single products tab, count is 1 and the limit
     * passed is 0.
     */
    private void setupTabs() {
        pagerAdapter = new ProductsPagerAdapter(getChildFragmentManager(), getActivity(), tabLayout);
        pagerAdapter.addFragment(productsView, R.string.title_products, null);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);
        int count = tabLayout.getTabCount();
        viewPager.setOffscreenPageLimit(count - 1);
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            if (tabAt != null) {
                tabAt.setCustomView(pagerAdapter.getTabView(i));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cartModel = savedInstanceState.getParcelable("item");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu = toolbar.getMenu();
        menu.clear();
        inflater.inflate(R.menu.details_menu, menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                loader.refresh();
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_abandoned_cart_details, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        idText = (TextView) view.findViewById(R.id.title_id);
        dateText = (TextView) view.findViewById(R.id.date_value);
        totalText = (TextView) view.findViewById(R.id.total_value);
        registeredText = (TextView) view.findViewById(R.id.value_registered);
        customerText = (TextView) view.findViewById(R.id.value_customer);
        emailText = (TextView) view.findViewById(R.id.value_email);
        phoneText = (TextView) view.findViewById(R.id.value_phone);

        customerContainer = view.findViewById(R.id.container_customer);
        registeredContainer = view.findViewById(R.id.container_registered);
        phoneContainer = view.findViewById(R.id.container_phone);
        emailContainer = view.findViewById(R.id.container_email);

        // setPaintFlags replaces all paint flags with the underline flag alone, which marks email
        // and phone as tappable.
        emailText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        phoneText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Runs here because the pager and tab layout must be found first, and the adapter must
        // exist before showProducts calls pagerAdapter.setCount.
        setupTabs();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("item", cartModel);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A new presenter is made every time the view is created. setCartModel on it has no old
        // model to compare, so it shows the summary and starts a request at once.
        loader = new AbandonedCartDetailsPresenter(this);
        ((AbandonedCartDetailsPresenter) loader).setCartModel(cartModel);
        phoneContainer.setOnClickListener(containerClickListener);
        emailContainer.setOnClickListener(containerClickListener);
        // The listeners are attached before the base class runs, so the rows respond from the
        // moment the view is set up.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setSubtitle(Spanned subtitle) {
        nameView.setText(subtitle);
    }

    @Override
    public void hidePhoneContainer() {
        phoneContainer.setVisibility(View.GONE);
    }

    @Override
    public void hideRegisteredContainer() {
        registeredContainer.setVisibility(View.GONE);
    }

    @Override
    public void bind(Object item) {
        // If the presenter does not exist yet, the cart is only stored here and reaches the
        // presenter later in onViewCreated.
        cartModel = (AbandonedCartModel) item;
        if (loader != null) {
            ((AbandonedCartDetailsPresenter) loader).setCartModel(cartModel);
        }
    }

    @Override
    public void showRegisteredContainer() {
        registeredContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideContainers() {
        customerContainer.setVisibility(View.GONE);
        phoneContainer.setVisibility(View.GONE);
        emailContainer.setVisibility(View.GONE);
        registeredContainer.setVisibility(View.GONE);
    }

    @Override
    public void showPhoneContainer() {
        phoneContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearProducts() {
        productsView.resetPagination();
    }

    @Override
    public void setCustomerText(String text) {
        customerText.setText(text);
    }

    @Override
    public void setTotalText(Spanned text) {
        totalText.setText(text);
    }

    @Override
    public void setIdText(String text) {
        idText.setText(text);
    }

    @Override
    public void setPhoneText(String text) {
        phoneText.setText(text);
    }

    @Override
    public void setDateText(String text) {
        dateText.setText(text);
    }

    @Override
    public void showContainers() {
        customerContainer.setVisibility(View.VISIBLE);
        phoneContainer.setVisibility(View.VISIBLE);
        emailContainer.setVisibility(View.VISIBLE);
        registeredContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void setRegisteredText(String text) {
        registeredText.setText(text);
    }

    @Override
    public void setEmailText(String text) {
        emailText.setText(text);
    }

    @Override
    public void showProducts(List<ProductModel> products, int count) {
        // Writes the total count into the badge of tab 0, the products tab, before handing the
        // list and the cart to the products fragment. The count is the server's
        // cart_products_count, not the size of the list.
        pagerAdapter.setCount(0, count);
        productsView.setItem(products);
        productsView.setCart(cartModel);
    }

    @Override
    public void showEmailContainer() {
        emailContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void sendEmail(String email) {
        // ACTION_SEND with the "message/rfc822" type narrows the chooser to email apps.
        // EXTRA_EMAIL expects an array of addresses, so the single address is wrapped. Starting
        // the intent is left to StringUtils.startIntent.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        StringUtils.startIntent(getActivity(), getResources(), sendIntent);
    }

    @Override
    public void hideEmailContainer() {
        emailContainer.setVisibility(View.GONE);
    }

    /**
     * The cast means the host activity must be a RequestPermissionPinCompatActivity, otherwise
     * this throws ClassCastException. The value passed on is the phone number from the presenter's
     * callPhone.
     */
    @Override
    public void showMessage(String message) {
        ((RequestPermissionPinCompatActivity) getActivity()).callPhone(message);
    }
}
