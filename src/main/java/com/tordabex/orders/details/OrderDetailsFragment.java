/*
 * Shows one order: a header with status, date, total and title, a tab pager with products, main
 * info and tracking pages, a pickup button and a toolbar menu. In onViewCreated the base class's
 * loader field is replaced by an OrderDetailPresenter that receives this fragment and the current
 * order, and public setters such as setMainInfo, setTotalText and showStatus let other code fill
 * the screen. As an OrderCallback it takes status changes made by ChangeStatusDialog, which finds
 * it by the tag "OrderDetailsFragment". SendRequestTask posts store requests and reloads through
 * the presenter on success. The order survives recreation through the "item" key of the saved
 * state.
 */
package com.tordabex.orders.details;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.abandoned_carts.details.ProductsPagerAdapter;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.events.ConnectionData;
import com.tordabex.orders.ChangeStatusDialog;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.OrderStatusDialog;
import com.tordabex.orders.detail.tabs.CommentsTabFragment;
import com.tordabex.orders.detail.tabs.InfoTabFragment;
import com.tordabex.orders.detail.tabs.PagedProductsFragment;
import com.tordabex.orders.tracking.TrackingFragment;
import com.tordabex.ui.OrderCallback;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.utils.Logger;
import com.tordabex.utils.OrderPdfHelper;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class OrderDetailsFragment extends BaseDetailFragment implements OrderDetailsView, OrderCallback {
  private TextView statusValue;
  private TabLayout tabLayout;
  private ViewPager viewPager;
  private TextView totalValue;
  private TextView dateValue;
  private TextView titleView;
  private FloatingActionButton pickupFab;
  private View statusEditContainer;

  private ProductsPagerAdapter tabsAdapter;

  /**
   * Tab pages are created together with the fragment, so the refresh methods and setters can reach
   * them even before the pager is set up.
   */
  public PagedProductsFragment productsPage = new PagedProductsFragment();
  public InfoTabFragment mainInfoPage = new InfoTabFragment();
  public CommentsTabFragment summaryPage = new CommentsTabFragment();
  public TrackingFragment trackingPage = new TrackingFragment();

  private AlertDialog statusDialog;
  private TextView orderStatusText;

  protected OrderModel order;
  /**
   * Set once a SendRequestTask reports success, and never cleared here.
   */
  boolean orderUpdated;

  /**
   * Tapping the status area opens OrderStatusDialog for this order and asks it to load the
   * statuses.
   */
  private View.OnClickListener editStatusClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.container_edit_status:
          new OrderStatusDialog(getActivity(), getActivity(), order).requestStatuses();
          break;
        default:
          break;
      }
    }
  };

  private void setupPickupButton() {
    pickupFab.setImageResource(R.drawable.ic_action_order_product_list_pickup);
    pickupFab.setOnClickListener(view -> {
      // If the connected module does not report support for this feature number, an upgrade prompt
      // is shown instead of the pickup screen.
      if (!ModuleUpdateChecker.getInstance().isModuleSupported(5007)) {
        ModuleUpdateChecker.getInstance().showUpgradeDialog(getActivity(), getActivity(), 5007);
      } else {
        // In two-pane mode the host must be a TwoPaneActivity; otherwise it must be a OnePaneActivity.
        // Any other host makes the cast throw ClassCastException.
        if (MainApp.getInstance().isTwoPane()) {
          TwoPaneActivity activity = (TwoPaneActivity) getActivity();
          // Two-pane hosts open the pickup screen through the activity, passing the current order.
          activity.openScreen(7, order);
        } else {
          // One-pane hosts get a pickup fragment bound to this order and shown under the tag
          // "order_products_list_pickup".
          com.tordabex.orders.details2.OrderDetailsFragment fragment = new com.tordabex.orders.details2.OrderDetailsFragment();
          fragment.bind(order);
          ((OnePaneActivity) getActivity()).showFragment("order_products_list_pickup", fragment);
        }
      }
    });
  }

  private void setupTabs() {
    tabsAdapter = new ProductsPagerAdapter(getChildFragmentManager(), getActivity(), tabLayout);
    tabsAdapter.addFragment(productsPage, R.string.title_products, null);
    tabsAdapter.addFragment(mainInfoPage, R.string.str_main_info, null);

    // The tracking page needs the order and the toolbar before it is added to the pager.
    trackingPage.setOrder(order);
    trackingPage.setToolbar(toolbar);
    tabsAdapter.addFragment(trackingPage, R.string.str_tracking, null);

    viewPager.setAdapter(tabsAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    // Fixed mode with fill gravity splits the width evenly between the tabs.
    tabLayout.setTabMode(TabLayout.MODE_FIXED);
    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views are applied
    // after it.
    tabLayout.setupWithViewPager(viewPager);

    int tabCount = tabLayout.getTabCount();
    // Keeps every page alive off screen; with three tabs the limit is 2, so switching tabs does
    // not recreate them.
    viewPager.setOffscreenPageLimit(tabCount - 1);

    for (int i = 0; i < tabCount; i++) {
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      if (tab != null) {
        tab.setCustomView(tabsAdapter.getTabView(i));
      }
    }
  }

  public void refreshTracking() {
    trackingPage.clearTrackingList();
  }

  public OrderModel getOrder() {
    return order;
  }

  public void hideEditStatus() {
    statusEditContainer.setVisibility(View.GONE);
  }

  public void showEditStatus() {
    statusEditContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Accepts the order to display. Before onViewCreated there is no presenter yet, and the order is
   * handed to it there instead.
   */
  @Override
  public void bind(Object object) {
    order = (OrderModel) object;
    if (loader != null) {
      ((OrderDetailPresenter) loader).setOrder(order);
    }

    if (trackingPage != null) {
      trackingPage.setOrder(order);
    }
  }

  public void setMainInfo(JSONObject data) {
    mainInfoPage.setItem(data);
  }

  public void setTrackingInfo(JSONObject data) {
    trackingPage.setItem(data);
  }

  public void setDateText(String date) {
    dateValue.setText(date);
  }

  public void setOrderIdText(String id) {
    nameView.setText(id);
  }

  public void setTitleText(String product) {
    titleView.setText(product);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.log("OrderDetailsPage - requestCode: " + requestCode + " resultCode: " + resultCode);
    super.onActivityResult(requestCode, resultCode, data);

    if (trackingPage != null) {
      trackingPage.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // Restores the order written by onSaveInstanceState under "item".
      order = savedInstanceState.getParcelable("item");
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Builds items on the toolbar's own menu rather than the one passed in; clearing it first
    // keeps repeated calls after refreshOptionsMenu from duplicating items.
    Menu toolbarMenu = toolbar.getMenu();
    toolbarMenu.clear();
    inflater.inflate(R.menu.details_menu, toolbarMenu);
    ((OrderDetailPresenter) loader).getPdfInvoice();
    OrderPdfHelper.getInstance().addOrderMenuItems(toolbarMenu, context);

    toolbar.setOnMenuItemClickListener(item -> {
      int id = item.getItemId();
      switch (id) {
        case R.id.refresh_list:
          loader.refresh();
          return true;
        // This id routes to the host activity's permission request, which requires a
        // RequestPermissionPinCompatActivity host; the next id routes to the presenter's status
        // colour refresh.
        case 143434343:
          ((RequestPermissionPinCompatActivity) getActivity()).requestAppPermissions();
          return true;
        case 134343434:
          ((OrderDetailPresenter) loader).refreshStatusColor();
          return true;
        default:
          break;
      }
      // Unhandled ids return false, so the click is not consumed here.
      return false;
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_order_details, container, false);

    viewPager = (ViewPager) view.findViewById(R.id.viewpager);
    tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
    statusValue = (TextView) view.findViewById(R.id.value_status);
    dateValue = (TextView) view.findViewById(R.id.date_value);
    totalValue = (TextView) view.findViewById(R.id.total_value);
    titleView = (TextView) view.findViewById(R.id.title_id);
    pickupFab = (FloatingActionButton) view.findViewById(R.id.fab);
    statusEditContainer = view.findViewById(R.id.container_edit_status);
    statusEditContainer.setOnClickListener(editStatusClickListener);

    // The base class runs after the fields above have been found; the inflated layout is returned
    // as this fragment's view.
    super.onCreateView(inflater, container, savedInstanceState);
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (viewPager != null) {
      viewPager.clearOnPageChangeListeners();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    getActivity().onBackPressed();
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("item", order);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    // The presenter is created and given the order before the base onViewCreated runs, and only
    // then are the pickup button and tabs set up.
    loader = new OrderDetailPresenter(this);
    ((OrderDetailPresenter) loader).setOrder(order);
    pickupFab.setVisibility(View.VISIBLE);

    super.onViewCreated(view, savedInstanceState);

    setupPickupButton();
    setupTabs();
  }

  public void setTotalText(String total) {
    totalValue.setText(StringUtils.fromHtml(total));
  }

  @Override
  public void refreshOptionsMenu() {
    Activity activity = getActivity();
    if (activity != null) {
      activity.invalidateOptionsMenu();
    }
  }

  public void refreshSummary() {
    summaryPage.clearList();
  }

  public void refreshProducts() {
    productsPage.resetPaging();
  }

  public void refreshMainInfo() {
    mainInfoPage.clearLayout();
  }

  /**
   * Opens ChangeStatusDialog for the current order on the host's support fragment manager; the
   * host must be a FragmentActivity.
   */
  public void showChangeStatusDialog(String statusCode, int color) {
    ChangeStatusDialog dialog = new ChangeStatusDialog();
    dialog.setOrder(order);
    dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
  }

  @Override
  public void onOrderLoaded(OrderModel order) {
    // Only an update for the order on screen is applied; updates for other orders are ignored.
    if (order.getOrderId() == this.order.getOrderId()) {
      // Status codes with no configured colour fall back to black, which showStatus treats as
      // having no background.
      int color = SettingsHelper.getColor(order.getStatus_code(), Color.BLACK);
      showStatus(order.getOrd_status(), color);

      if (statusDialog != null) {
        orderStatusText.setText(order.getOrd_status());
        orderStatusText.setTextColor(color);
      }

      ((OrderDetailPresenter) loader).setOrderStatus(order.getOrd_status(), order.getStatus_code());
    }
  }

  /**
   * Each call starts a new task; the task reads only the first element, so params must not be
   * null.
   */
  public void sendRequest(RequestParams params) {
    new SendRequestTask().execute(params);
  }

  public void showStatus(String status, int color) {
    statusValue.setText(status);

    // In two-pane mode only the text is coloured. Otherwise the text is white on the status colour.
    if (MainApp.getInstance().isTwoPane()) {
      statusValue.setTextColor(color);
    } else {
      statusValue.setTextColor(Color.WHITE);

      // change background color of text view only if status has been set
      if (color != Color.BLACK) {
        statusValue.setBackgroundColor(color);
      }
    }
  }

  public void setTabBadge(int index, int badgeCount) {
    // Ignored until setupTabs has created the adapter in onViewCreated.
    if (tabsAdapter != null) {
      tabsAdapter.setCount(index, badgeCount);
    }
  }

  public void onProductsUpdated(JSONArray products, OrderModel order) {
    productsPage.setItem(products);
    // The products tab is given this fragment's own order field.
    productsPage.setOrder(this.order);
  }

  public void handleEvent(ConnectionData event) {
    ((OrderDetailPresenter) loader).onOrderChanged(event);
  }

  /**
   * Runs one store request behind a progress dialog and reports the outcome as toasts.
   */
  private class SendRequestTask extends AsyncTask<RequestParams, Void, ApiResponse> {
    ProgressDialog progressDialog;

    @Override
    protected ApiResponse doInBackground(RequestParams... params) {
      ModuleConnector connector = new ModuleConnector(getActivity());
      connector.setModule(MainApp.getInstance().getCurrentConnection());
      connector.setParams(params[0]);
      connector.setShowErrorDialog(true);

      ApiResponse response = connector.execute();
      // A non-null response replaces the app's current connection with the one the response
      // carries.
      if (response != null) {
        MainApp.getInstance().setCurrentConnection(response.connection);
      }

      return response;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // Cancelling also closes the progress dialog if it is still showing.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }

    @Override
    protected void onPreExecute() {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(getResources().getString(R.string.wg_loading));
      progressDialog.show();
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
      // The progress dialog is closed before the detach check, so it does not stay on screen after
      // the task ends.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      // Nothing else is touched once the fragment is detached.
      if (getActivity() == null || !isAdded()) {
        return;
      }

      // A missing response or this response code ends handling without any message.
      if (response == null || response.errorCode == 1555578) {
        return;
      }

      if (response.json != null) {
        try {
          if (response.json.has("success")) {
            orderUpdated = true;
            showToast2(getActivity().getResources().getString(R.string.msg_operation_completed));
            // The success toast is followed by a full reload through the presenter.
            loader.refresh();

          } else if (response.json.has("error")) {
            String message = response.json.getString("error");
            if (!message.isEmpty()) {
              showToast2(message);
            }
          }
        } catch (JSONException e) {
          Timber.e(e);
        }
      } else if (response.hasError()) {
        showToast2(getActivity().getResources().getString(R.string.err_operation_error));
      }
    }
  }
}
