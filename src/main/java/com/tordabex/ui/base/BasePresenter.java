package com.tordabex.ui.base;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.RequestParams;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.sorting.OrderSortAdapter;
import com.tordabex.sorting.SortItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list presenters. A list loads page by page: load() asks for the page after page and
 * advances page, reset() empties the list, and refresh() starts over from the first page. The
 * search, filter and sort choices below go with every page request.
 */
public abstract class BasePresenter {

    protected BaseView view;
    /**
     * Ends a load on the screen; see LoadingState.
     */
    protected LoadingState loadingState = new LoadingState();
    protected AsyncTask<RequestParams, Void, ApiResponse> loadTask;
    /**
     * Last page requested, 0 before the first.
     */
    protected int page;
    /**
     * Odd while a page request runs (1), 2 after one succeeded, 0 otherwise.
     */
    protected int state;
    /**
     * Number of entries the server has, so paging stops at the end.
     */
    protected int totalCount;
    /**
     * Set before a deliberate cancel, so the cancelled task leaves the screen alone.
     */
    protected boolean ignoreCancel;

    protected SortItem sortItem;
    protected ArrayList<SortItem> sortOptions = new ArrayList<>();
    /**
     * Preference key of the sort choice, the screen's fragment tag.
     */
    protected String sortKey;

    protected String searchQuery;
    protected String statuses;
    protected String dateFrom = "";
    protected String dateTo = "";
    protected int period;

    protected boolean optionEnabled;
    protected boolean secondOptionEnabled;
    protected boolean supportsPrices;
    protected boolean supportsTotals;
    protected boolean withOrdersOnly;
    protected boolean ascendingSort;
    protected boolean custWithOrders;
    protected boolean allStatuses;

    public BasePresenter(BaseView view) {
        this.view = view;
        if (view instanceof Fragment) {
            sortKey = ((Fragment) view).getTag();
        }
    }

    /**
     * Requests the next page.
     */
    public abstract void load();

    /**
     * Drops the trailing null that stands for the progress row of a next page, if there is one.
     */
    protected void removeProgressRow(List<?> items) {
        if (items.size() > 0 && items.get(items.size() - 1) == null) {
            items.remove(items.size() - 1);
            view.notifyItemRemoved();
        }
    }

    /**
     * Empties the list and what the screen shows of it.
     */
    public abstract void reset();

    public void initSortOptions() {
    }

    public void loadSortPreference() {
    }

    /**
     * Loads the first page, unless one is loaded already. Without a connection the list stays
     * empty.
     */
    public void start() {
        if (isLoaded()) {
            return;
        }
        if (MainApp.getInstance().getCurrentConnection() == null) {
            view.showEmptyView();
            return;
        }
        loadPage();
    }

    public boolean isLoaded() {
        return page > 0;
    }

    public boolean isLoading() {
        boolean loading = loadTask != null && !loadTask.isCancelled() && loadTask.getStatus() != AsyncTask.Status.FINISHED;
        if (!loading) {
            state &= ~1;
        }
        return loading;
    }

    /**
     * Drops a running request and loads the list again from the first page.
     */
    public void refresh() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            ignoreCancel = loadTask.cancel(true);
        }
        page = 0;
        reset();
        if (MainApp.getInstance().getCurrentConnection() == null) {
            view.hideRefreshing();
            view.showEmptyView();
            return;
        }
        view.hideEmptyView();
        loadPage();
    }

    /**
     * The next page is asked for when the list is scrolled to its end and the server has more.
     */
    void loadNextPage(int itemCount) {
        if (isLoaded() && !isLoading() && itemCount < totalCount) {
            loadPage();
        }
    }

    private void loadPage() {
        state = 1;
        load();
        if (!isLoading()) {
            state = 0;
        }
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    public void openFilter() {
        view.showFilterDialog();
    }

    /**
     * Each option has an ascending and a descending button; a tap saves the choice under sortKey
     * and reloads the list through onSortChanged.
     */
    public void openSorting() {
        sortOptions.clear();
        initSortOptions();
        Fragment fragment = (Fragment) view;
        OrderSortAdapter adapter = new OrderSortAdapter(fragment.getActivity(), R.layout.sort_item,
                sortOptions, (BaseFragment) view, sortKey, this);
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.sort_by)
                .setAdapter(adapter, null)
                .setNegativeButton(R.string.btn_close, null)
                .show();
    }

    public void onSortChanged(SortItem item) {
        sortItem = item;
        refresh();
    }

    public void onShown() {
        updateConnectionName();
    }

    public void onDrawerClosed() {
        updateConnectionName();
    }

    private void updateConnectionName() {
        if (MainApp.getInstance().getCurrentConnection() != null) {
            view.setConnectionName(MainApp.getInstance().getCurrentConnection().title);
        }
    }

    public PreferenceController getPreferences() {
        return new PreferenceController(MainApp.getInstance());
    }

    /**
     * How a page request ends on the screen; reset and onLoadFailed after a cancel or a failure,
     * onLoadSucceeded before the entries of a page are added.
     */
    protected class LoadingState {

        public void reset() {
            state = 0;
            view.hideRefreshing();
            view.hideProgress();
        }

        /**
         * A list left without entries shows its empty view.
         */
        public void onLoadFailed() {
            state = 0;
            view.hideProgress();
            if (view instanceof BaseFragment && ((BaseFragment) view).isListEmpty()) {
                view.showEmptyView();
            }
        }

        public void onLoadSucceeded() {
            state = 2;
            view.hideEmptyView();
        }

        public void showError(String message) {
            state = 0;
            view.showMessage(message);
        }
    }
}
