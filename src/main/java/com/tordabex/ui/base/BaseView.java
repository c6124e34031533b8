package com.tordabex.ui.base;

/**
 * What a list presenter asks of its screen. BaseFragment implements all of it; list screens
 * override what their adapter does differently.
 */
public interface BaseView {

    /**
     * The progress view is shown only while the list is empty; later pages show a progress row.
     */
    void showProgress();

    void hideProgress();

    /**
     * The progress view regardless of the list, for the first page.
     */
    void showFullProgress();

    void hideRefreshing();

    /**
     * A new first page is about to load.
     */
    void prepareFirstPage();

    void refreshList();

    /**
     * An entry, or the null progress row, was appended to the list.
     */
    void onItemAdded();

    /**
     * The last entry, the null progress row, was removed from the list.
     */
    void notifyItemRemoved();

    /**
     * On a tablet a filled list opens its first entry in the detail pane.
     */
    void reloadIfNotEmpty();

    void showEmptyView();

    void hideEmptyView();

    void showMessage(String message);

    void showToast(int stringId);

    boolean isActive();

    void setConnectionName(String name);

    void showFilterDialog();
}
