/*
 * Loads the shop's attribute groups when the view is created and builds a bold title plus one
 * check box per attribute value. A tap on the toolbar's menu sends the ids of the checked boxes to
 * be made into combinations. Both requests run through ShopTask, whose generating flag picks POST
 * without retry for generation and decides how onPostExecute reads the reply. attributeBoxes keeps
 * the boxes in the order they were added, and generate reads their tags to build the id list. A
 * successful generation marks the product as having combinations, clears the presenter's unsaved
 * flag, reloads the list and goes back.
 */
package com.tordabex.products.edit.combinations.generate;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.products.edit.combination.model.CombinationPresenterParcelableObject;
import com.tordabex.products.edit.combination.ui.CombinationPresenter;
import com.tordabex.utils.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes combinations for the product of a combination list: the shop's attribute groups are shown
 * with a check box per value, and Apply asks the shop for one combination per choice of one
 * checked value from each group. The list is then loaded again.
 */
public class GenerateCombinationsFragment extends Fragment {

    /**
     * Set through setPresenterObject; generate refuses to send while it is null, and onGenerated
     * relies on that check.
     */
    private CombinationPresenter presenter;
    private LinearLayout attributesContainer;
    private View progress;
    /**
     * Rebuilt by showGroups on each load; every box carries its attribute id as its tag.
     */
    private List<CheckBox> attributeBoxes = new ArrayList<>();

    /**
     * Takes the CombinationPresenterParcelableObject of the list the combinations are made for.
     */
    public void setPresenterObject(Object presenterObject) {
        presenter = ((CombinationPresenterParcelableObject) presenterObject).getCombinationPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_combinations, container, false);
        attributesContainer = view.findViewById(R.id.attributes_container);
        progress = view.findViewById(R.id.progress_bar);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.generate_combinations);
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        toolbar.inflateMenu(R.menu.menu_combination);
        // The listener ignores which item was tapped, so any menu item starts generation.
        toolbar.setOnMenuItemClickListener(item -> {
            generate();
            return true;
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The group list is a read request: ShopTask(false) keeps the connector's default method
        // and retry, and its reply goes to showGroups.
        RequestParams params = new RequestParams();
        params.put("call_function", "get_attribute_groups");
        new ShopTask(false).execute(params);
    }

    private void generate() {
        StringBuilder ids = new StringBuilder();
        for (CheckBox box : attributeBoxes) {
            if (box.isChecked()) {
                // Joins the tags of the checked boxes with commas; the separator is added only
                // once the builder holds something, so checked tags "3" and "7" give "3,7".
                ids.append(ids.length() > 0 ? "," : "").append(box.getTag());
            }
        }
        // With nothing checked, or no presenter to take the product id from, no request is sent
        // and only a hint is shown.
        if (presenter == null || ids.length() == 0) {
            Toast.makeText(getActivity(), R.string.select_attributes, Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("call_function", "generate_product_combinations");
        params.put("product_id", String.valueOf(presenter.getProductObject().getProduct().getId()));
        params.put("attributes", ids.toString());
        // ShopTask(true) turns off the connector's retry and switches to POST for this request.
        new ShopTask(true).execute(params);
    }

    private void showGroups(JSONArray groups) {
        // Clears the earlier views and boxes first, so a second load neither duplicates rows nor
        // leaves stale boxes in attributeBoxes.
        attributesContainer.removeAllViews();
        attributeBoxes.clear();
        // A missing "attribute_groups" array arrives as null and leaves the container empty.
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            TextView title = new TextView(getActivity());
            title.setText(group.optString("name"));
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            attributesContainer.addView(title);
            JSONArray attributes = group.optJSONArray("attributes");
            for (int j = 0; attributes != null && j < attributes.length(); j++) {
                CheckBox box = new CheckBox(getActivity());
                box.setText(attributes.optJSONObject(j).optString("name"));
                // This tag is the id that generate later puts in the "attributes" parameter.
                box.setTag(attributes.optJSONObject(j).optString("id_attribute"));
                attributesContainer.addView(box);
                attributeBoxes.add(box);
            }
        }
    }

    private void onGenerated() {
        // Reset before refresh, because the list is about to be reloaded from the shop.
        presenter.hasChanges = false;
        // Records locally that the product now has combinations, matching what the shop just
        // created.
        presenter.getProductObject().getProduct().setHasCombination("1");
        presenter.refresh();
        getActivity().onBackPressed();
    }

    private class ShopTask extends AsyncTask<RequestParams, Void, ApiResponse> {

        /**
         * True only for the generate request; it picks POST without retry and makes the reply be
         * read as success or error.
         */
        private boolean generating;

        ShopTask(boolean generating) {
            this.generating = generating;
        }

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ApiResponse doInBackground(RequestParams... params) {
            ModuleConnector connector = new ModuleConnector();
            // Each task builds its own connector, aimed at the app's current shop connection.
            connector.setModule(MainApp.getInstance().getCurrentConnection());
            connector.setParams(params[0]);
            if (generating) {
                connector.disableRetry();
                connector.setRequestMethod("POST");
            }
            return connector.execute();
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // The fragment may have been removed while the request ran; getActivity and getString
            // would then fail, so the reply is dropped.
            if (!isAdded()) {
                return;
            }
            progress.setVisibility(View.GONE);
            // A missing reply, an error code or a missing JSON body all end here. An error code is
            // shown through ErrorHandler, and the other cases get the general error text.
            if (response == null || response.hasError() || response.json == null) {
                Toast.makeText(getActivity(), response != null && response.hasError()
                        ? ErrorHandler.getInstance().getMessage(response.errorCode)
                        : getString(R.string.err_operation_error), Toast.LENGTH_SHORT).show();
            } else if (!generating) {
                showGroups(response.json.optJSONArray("attribute_groups"));
            } else if (response.json.optBoolean("success")) {
                onGenerated();
            } else {
                Toast.makeText(getActivity(), response.json.optString("error"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
