/*
 * Turns the views of a list screen into presenter calls and carries out the presenter's show, hide
 * and notify requests on them. Pull-to-refresh, scrolling to the last row, toolbar search and the
 * status filter each end in a presenter call, most often refresh, which starts again from the
 * first page. Any of these views may be missing from a given layout, so every callback checks for
 * null and does nothing when the view is absent. On a phone the toolbar becomes the action bar
 * again each time the fragment is shown. The current connection from MainApp supplies the header
 * title and stores the chosen filter statuses.
 */
package com.tordabex.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.connection.Connection;
import com.tordabex.connection.dialog.OrdersStatusesDialog;
import com.tordabex.database.ConnectionRepository;

/**
 * Base of the list screens. A subclass inflates its layout into rootView before calling
 * onCreateView here, which binds the views every list layout has, and creates its presenter before
 * calling onViewCreated here, which wires refresh, paging and the toolbar.
 */
public abstract class BaseFragment extends Fragment implements BaseView {

    /**
     * Request code set on the filter dialog as its target request; onActivityResult acts only on
     * results that carry it.
     */
    private static final int FILTER_REQUEST = 1212;

    /**
     * Must be set by the subclass before onViewCreated, because the refresh, paging, search and
     * filter callbacks call it directly.
     */
    protected BasePresenter presenter;

    /**
     * Filled by the subclass before super.onCreateView; every lookup in onCreateView reads from
     * it.
     */
    protected View rootView;
    protected Toolbar toolbar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected SwipeRefreshLayout swipeRefresh;
    protected View emptyView;
    protected View progressView;
    protected TextView connectionName;
    protected View addButton;
    protected MenuItem filterItem;
    protected SearchView searchView;

    /**
     * Both hold the activity from onCreate and are not updated after that.
     */
    public Context context;
    public Activity activity;

    public BasePresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getActivity();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A lookup gives null when the layout lacks that id, and each later use of these fields
        // checks for that.
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        emptyView = rootView.findViewById(R.id.empty_view);
        progressView = rootView.findViewById(R.id.progress_view);
        addButton = rootView.findViewById(R.id.add_button);
        // A header view set earlier is kept; onDestroyView clears it, so each new view hierarchy
        // looks it up again.
        if (connectionName == null) {
            connectionName = (TextView) rootView.findViewById(R.id.connection_name);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the next onCreateView would keep the header view of the destroyed layout
        // instead of binding the new one.
        connectionName = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe reloads from the first page; the presenter stops the spinner through
                    // hideRefreshing once the request ends.
                    presenter.refresh();
                }
            });
        }
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView list, int dx, int dy) {
                    LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
                    // Only downward scrolls that show the last row ask for more, e.g. 20 rows with
                    // last visible position 19 >= 19; loadNextPage then sends a request only when
                    // a page is loaded, none is running and 20 is below totalCount.
                    if (dy > 0 && manager != null && manager.findLastVisibleItemPosition() >= manager.getItemCount() - 1) {
                        presenter.loadNextPage(manager.getItemCount());
                    }
                }
            });
        }
        if (toolbar != null) {
            if (MainApp.getInstance().isTwoPane()) {
                // On a tablet the toolbar of a pane is no action bar, so its items are passed on
                // here; screens that handle them in a listener of their own set it later.
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
            } else {
                // On a phone the toolbar becomes the action bar, so its items reach
                // onOptionsItemSelected without a listener.
                showOnPhoneToolbar();
            }
        }
        // Shows the current connection's title, or an empty header without a connection.
        updateConnectionName();
    }

    /**
     * On a phone the list's toolbar is the action bar, with the drawer's button on it.
     */
    private void showOnPhoneToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Only a single-pane host with a drawer toggle gets the drawer button; other hosts keep a
        // plain toolbar.
        if (getActivity() instanceof OnePaneActivity && ((OnePaneActivity) getActivity()).drawerToggle != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((OnePaneActivity) getActivity()).drawerToggle.setDrawerIndicatorEnabled(true);
            ((OnePaneActivity) getActivity()).drawerToggle.syncState();
        }
    }

    /**
     * Receives the toolbar's menu. A search entered in its search view goes to the presenter and
     * reloads the list; closing or collapsing the search view drops it again.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // A menu without a search item, or whose action view is not the support SearchView, gets
        // no search handling.
        if (searchItem == null || !(searchItem.getActionView() instanceof SearchView)) {
            return;
        }
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit reloads only when the text differs from the presenter's query, so
                // submitting the same text twice does not restart paging.
                if (!TextUtils.equals(query, presenter.searchQuery)) {
                    presenter.setSearchQuery(query);
                    presenter.refresh();
                }
                // Drops focus after the submit, so the keyboard goes away.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves typing to the SearchView; the list reloads only on submit.
                return false;
            }
        });
        final SearchView.OnCloseListener onClose = new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Only an active search is dropped; closing with no query keeps the list as
                // loaded.
                if (!TextUtils.isEmpty(presenter.searchQuery)) {
                    presenter.setSearchQuery(null);
                    presenter.refresh();
                }
                // False lets the SearchView go on with its own close handling.
                return false;
            }
        };
        searchView.setOnCloseListener(onClose);
        // The toolbar's search is a collapsible action view, whose collapse never calls onClose.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // True lets the search item expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing drops the query and reloads the same way closing does.
                onClose.onClose();
                return true;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, the fragment takes back the action bar on a phone, since another
        // screen may have set its own toolbar meanwhile, and rereads the title of a connection
        // that may have changed.
        if (!hidden) {
            if (toolbar != null && !MainApp.getInstance().isTwoPane()) {
                showOnPhoneToolbar();
            }
            updateConnectionName();
        }
    }

    /**
     * The order status filter; the chosen statuses go with the list requests of the current
     * connection.
     */
    @Override
    public void showFilterDialog() {
        OrdersStatusesDialog dialog = new OrdersStatusesDialog();
        dialog.connection = MainApp.getInstance().getCurrentConnection();
        dialog.useTargetFragment = true;
        // The target fragment and FILTER_REQUEST send the dialog's result to onActivityResult
        // below.
        dialog.setTargetFragment(this, FILTER_REQUEST);
        dialog.show(getFragmentManager(), "OrdersStatusesDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Connection connection = MainApp.getInstance().getCurrentConnection();
        // All four must hold; a cancelled dialog, a missing intent or no current connection
        // changes nothing.
        if (requestCode == FILTER_REQUEST && resultCode == Activity.RESULT_OK && data != null && connection != null) {
            // The statuses are stored on the connection and in the database, so later list
            // requests use them, then the list reloads from the first page.
            connection.orderStatuses = data.getStringExtra("ordersStatuses");
            new ConnectionRepository(getActivity()).updateConnection(connection);
            presenter.refresh();
        }
    }

    public void updateConnectionName() {
        Connection connection = MainApp.getInstance().getCurrentConnection();
        // Without a connection the header is blanked rather than left with the previous store's
        // title.
        setConnectionName(connection != null ? connection.title : "");
    }

    @Override
    public void setConnectionName(String name) {
        // Null after onDestroyView or in a layout without a header; the call is then ignored.
        if (connectionName != null) {
            connectionName.setText(name);
        }
    }

    boolean isListEmpty() {
        // A list without a RecyclerView or an adapter counts as empty, so showProgress and the
        // presenter's failure path treat it like a list with no rows.
        return recyclerView == null || recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0;
    }

    @Override
    public void showProgress() {
        // Shown only over an empty list; a list that already has rows shows progress through its
        // trailing progress row instead.
        if (progressView != null && isListEmpty()) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showFullProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideRefreshing() {
        if (swipeRefresh != null) {
            // Stops the spinner that a swipe started.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void prepareFirstPage() {
        hideEmptyView();
    }

    @Override
    public void refreshList() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // Rebinds every row, for when the whole data set has changed.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onItemAdded() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // The appended entry is last: with 5 items after the append, its position is 4.
            recyclerView.getAdapter().notifyItemInserted(recyclerView.getAdapter().getItemCount() - 1);
        }
    }

    /**
     * After the removal the count is the index the entry had.
     */
    @Override
    public void notifyItemRemoved() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // Example: 6 rows with the progress row at 5; once it is removed the count is 5, the
            // position it had.
            recyclerView.getAdapter().notifyItemRemoved(recyclerView.getAdapter().getItemCount());
        }
    }

    /**
     * Lists with a detail pane override this to open their first entry.
     */
    @Override
    public void reloadIfNotEmpty() {
    }

    @Override
    public void showEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessage(String message) {
        // Skips the toast once the fragment has left its activity, for a request that ends after
        // the user left the screen.
        if (isActive()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showToast(int stringId) {
        if (isActive()) {
            Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isActive() {
        // False once the fragment is detached or being removed, which the toast methods check
        // before touching the activity.
        return isAdded() && !isDetached() && !isRemoving();
    }
}
