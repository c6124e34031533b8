/*
 * Holds one product's combinations and the ids deleted since the last load or save, and runs the
 * shop requests through CombinationsTask. load replaces the list from the reply, and the list and
 * delete actions only change memory and turn on save. save sends the combinations flagged as
 * changed, as Gson JSON, together with a comma-joined id list of deleted ones. A successful save
 * clears the pending state and refreshes, and refresh asks first while unsaved changes exist.
 * Results reach the view only while it is active.
 */
package com.tordabex.products.edit.combination.ui;

import android.os.AsyncTask;

import com.google.gson.Gson;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.products.edit.combination.model.Combination;
import com.tordabex.products.edit.presta.model.ProductObjectForCombinations;
import com.tordabex.ui.base.BasePresenter;
import com.tordabex.utils.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The combinations of one product. The list comes whole from get_product_combinations; edits,
 * a new default and deletions stay in the app until save sends them with
 * update_product_combinations.
 */
public class CombinationPresenter extends BasePresenter {

    /**
     * Set by every edit through setChanged and cleared only by a successful save. While it is set,
     * refresh shows a dialog instead of reloading.
     */
    public boolean hasChanges;

    private CombinationsView combinationsView;
    private ProductObjectForCombinations productObject;
    private List<Combination> combinations = new ArrayList<>();
    /**
     * Ids of combinations removed since the last load or save. It is cleared by reset and by a
     * successful save.
     */
    private List<Long> deletedIds = new ArrayList<>();

    public CombinationPresenter(CombinationsView view) {
        super(view);
        combinationsView = view;
    }

    public void setProductObject(ProductObjectForCombinations productObject) {
        this.productObject = productObject;
    }

    public ProductObjectForCombinations getProductObject() {
        return productObject;
    }

    public List<Combination> getCombinations() {
        return combinations;
    }

    public CombinationsView getCombinationsView() {
        return combinationsView;
    }

    private String getProductId() {
        return String.valueOf(productObject.getProduct().getId());
    }

    @Override
    public void load() {
        // Nothing loads until a product object is set, and a load already running is not started
        // again.
        if (productObject == null || (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("call_function", "get_product_combinations");
        params.put("product_id", getProductId());
        loadTask = new CombinationsTask(this, false);
        loadTask.execute(params);
    }

    @Override
    public void reset() {
        // Drops the list and the pending deletions but leaves hasChanges as it is.
        combinations.clear();
        deletedIds.clear();
        combinationsView.refreshList();
    }

    /**
     * Unsaved changes are dropped only after the user agrees.
     */
    @Override
    public void refresh() {
        if (hasChanges) {
            combinationsView.hideRefreshing();
            combinationsView.showRefreshDialog();
            return;
        }
        super.refresh();
    }

    private void setChanged() {
        hasChanges = true;
        combinationsView.setSaveEnabled(true);
    }

    public void setDefaultCombination(int position) {
        // Example: with three combinations, the default at 0, and position 2 chosen, index 0 is
        // set to 0 and index 2 to 1, and both are flagged as changed. Index 1 is left unflagged.
        for (int i = 0; i < combinations.size(); i++) {
            Combination combination = combinations.get(i);
            int defaultOn = i == position ? 1 : 0;
            if (combination.isDefault() != (defaultOn == 1)) {
                combination.setDefaultOn(defaultOn);
                combination.setChanged(true);
            }
        }
        combinationsView.refreshList();
        // Save is turned on even when the chosen combination was already the default.
        setChanged();
    }

    public void deleteCombination(int position) {
        // remove returns the removed combination, so its id is recorded in the same step. Deleted
        // combinations need no changed flag to be sent.
        deletedIds.add(combinations.remove(position).getId());
        combinationsView.onItemRemoved(position);
        combinationsView.setCount(String.valueOf(combinations.size()));
        if (combinations.isEmpty()) {
            combinationsView.showEmptyView();
        }
        setChanged();
    }

    public void updateCombination(Combination combination, int position) {
        // The replacement is sent on save only if its own changed flag is set, because save checks
        // each combination's flag.
        combinations.set(position, combination);
        combinationsView.onItemChanged(position);
        setChanged();
    }

    public void save() {
        JSONArray changed = new JSONArray();
        Gson gson = new Gson();
        try {
            for (Combination combination : combinations) {
                if (combination.isChanged()) {
                    // Gson writes the SerializedName keys and leaves out the transient changed
                    // flag, so each entry matches the shop's combination keys.
                    changed.put(new JSONObject(gson.toJson(combination)));
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the loop and is only printed, and the request still goes out
            // with the entries built so far.
            e.printStackTrace();
        }
        StringBuilder deleted = new StringBuilder();
        for (Long id : deletedIds) {
            // Example: deleted ids 12 and 15 give "12,15". With no deletions the parameter is an
            // empty string.
            deleted.append(deleted.length() > 0 ? "," : "").append(id);
        }
        RequestParams params = new RequestParams();
        params.put("call_function", "update_product_combinations");
        params.put("product_id", getProductId());
        params.put("combinations", changed.toString());
        params.put("deleted_combinations", deleted.toString());
        // The save task is not stored in loadTask, so the guard in load does not see a save in
        // progress.
        new CombinationsTask(this, true).execute(params);
    }

    private void onLoaded(JSONObject json) {
        // The whole list comes in one reply, so the inherited page counter is reset to 1.
        page = 1;
        combinations.clear();
        JSONArray array = json.optJSONArray("combinations");
        Gson gson = new Gson();
        for (int i = 0; array != null && i < array.length(); i++) {
            combinations.add(gson.fromJson(array.optJSONObject(i).toString(), Combination.class));
        }
        // The product is marked as having combinations ("1") or not ("0") from the size of the
        // loaded list.
        productObject.getProduct().setHasCombination(combinations.isEmpty() ? "0" : "1");
        combinationsView.refreshList();
        combinationsView.setCount(String.valueOf(combinations.size()));
        if (combinations.isEmpty()) {
            combinationsView.showEmptyView();
        } else {
            combinationsView.hideEmptyView();
        }
    }

    private void onSaved(JSONObject json) {
        // hasChanges is cleared before refresh, so refresh reloads instead of asking. The reloaded
        // combinations start with changed set to false.
        if (json.optBoolean("success")) {
            hasChanges = false;
            deletedIds.clear();
            combinationsView.setSaveEnabled(false);
            combinationsView.showToast(R.string.msg_operation_completed);
            refresh();
        } else {
            // On failure, the pending edits and deletions are kept, so save can be tried again.
            combinationsView.showMessage(json.optString("error"));
        }
    }

    /**
     * One request to the shop, loading the list or saving the changes.
     */
    private static class CombinationsTask extends AsyncTask<RequestParams, Void, ApiResponse> {

        private CombinationPresenter presenter;
        private boolean saving;

        CombinationsTask(CombinationPresenter presenter, boolean saving) {
            this.presenter = presenter;
            this.saving = saving;
        }

        @Override
        protected void onPreExecute() {
            // Both loading and saving show the full-screen progress before the request starts.
            presenter.combinationsView.showFullProgress();
        }

        @Override
        protected ApiResponse doInBackground(RequestParams... params) {
            ModuleConnector connector = new ModuleConnector();
            connector.setModule(MainApp.getInstance().getCurrentConnection());
            connector.setParams(params[0]);
            if (saving) {
                // A save goes out once, as POST, with retries off. A load uses the connector's
                // default method and retry behaviour.
                connector.disableRetry();
                connector.setRequestMethod("POST");
            }
            return connector.execute();
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // Loading state is reset before the active check, so it is cleared even when the view
            // has gone.
            presenter.loadingState.reset();
            if (!presenter.combinationsView.isActive()) {
                return;
            }
            if (response == null || response.hasError() || response.json == null) {
                // A response with an error code shows that error's message. A null response, or
                // one without JSON, shows the generic operation error.
                presenter.combinationsView.showMessage(response != null && response.hasError()
                        ? ErrorHandler.getInstance().getMessage(response.errorCode)
                        : MainApp.getInstance().getString(R.string.err_operation_error));
                return;
            }
            if (saving) {
                presenter.onSaved(response.json);
            } else {
                presenter.onLoaded(response.json);
            }
        }
    }
}
