/*
 * Shows and edits one product combination: stock and minimum quantity, availability date,
 * reference, prices, weight, barcodes and assigned images. bind receives the combination, its list
 * position, the product's images and the list-level CombinationPresenter. onCreate builds a
 * CombinationEditPresenter, and onViewCreated hands it the combination and images and asks it to
 * fill the form. Text watchers check input as it is typed and tell the presenter to enable the
 * Apply menu item. Apply runs the presenter's save, which writes into the same Combination object
 * and then calls saveCombination to pass it to the list presenter at its stored index.
 */
package com.tordabex.products.edit.combinations;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.common.KeyboardHelper;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.products.edit.combination.model.Combination;
import com.tordabex.products.edit.combination.model.CombinationItemParcelableObject;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.combination.ui.CombinationPresenter;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.StringUtils;
import com.tordabex.widgets.ClearableEditText;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements OnDateSetListener so that the date picker opened by showDatePicker reports back to
 * onDateSet.
 */
public class CombinationEditFragment extends BaseDetailFragment implements CombinationEditView, DatePickerDialog.OnDateSetListener {

    /**
     * The combination being edited. The presenter gets this same object through setCombination,
     * and save writes the entered values into it, so no separate copy-back step exists.
     */
    private Combination combination;
    /**
     * Position of the combination in the list screen. Only bind sets it, and saveCombination
     * passes it back unchanged; it stays 0 when bind receives other parameters.
     */
    private int combinationIndex;
    /**
     * List-level presenter that owns all combinations. It serves as the edit presenter's data
     * source and as the target of saveCombination.
     */
    private CombinationPresenter repository;
    /**
     * All images of the product that may be assigned. The adapter and the edit presenter share
     * this list, so an adapter position is also the index toggleImage reads.
     */
    private List<ImageModel> imageList;
    private SelectedImagesAdapter imageAdapter;

    // region UI
    private CheckBox defaultCheckBox;
    private ClearableEditText quantityEditText;
    private AppCompatEditText availabilityDateEditText;
    private ClearableEditText minimumQuantityEditText;
    private ClearableEditText referenceEditText;
    private ClearableEditText costPriceEditText;
    private ClearableEditText impactOnPriceEditText;
    private ClearableEditText impactOnPricePerUnitEditText;
    private ClearableEditText impactOnWeightEditText;
    private ClearableEditText isbnEditText;
    private ClearableEditText ean13EditText;
    private ClearableEditText upcEditText;

    /**
     * Views the presenter switches through the setXVisible methods: the spinner while filling, the
     * empty view for a null combination, the scroll view holding the form, and a placeholder when
     * the product has no images.
     */
    private ProgressBar loadingSpinner;
    private TextView emptyView2;
    private ScrollView scrollView;
    private MenuItem applyMenuItem;
    private RecyclerView imagesRecyclerView;
    private TextView noImagesView;

    /**
     * Wrapping layouts that show inline errors. minimumQuantityLayout carries the quantity error,
     * and the others carry the decimal-format error of their own field.
     */
    private TextInputLayout minimumQuantityLayout;
    private TextInputLayout costPriceLayout;
    private TextInputLayout impactOnPriceLayout;
    private TextInputLayout impactOnPricePerUnitLayout;
    private TextInputLayout impactOnWeightLayout;
    private TextInputLayout isbnLayout;

    /**
     * The presenter calls this at the end of populateView. Quantity fields strip leading zeros,
     * decimal fields reject a leading dot, and the reference, barcode and date fields only report
     * that something changed.
     */
    @Override
    public void addWatchers() {
        quantityEditText.addTextChangedListener(new LeadingZeroTextWatcher(quantityEditText));
        minimumQuantityEditText.addTextChangedListener(new LeadingZeroTextWatcher(minimumQuantityEditText));
        costPriceEditText.addTextChangedListener(new DecimalTextWatcher(costPriceLayout, costPriceEditText));
        impactOnPriceEditText.addTextChangedListener(new DecimalTextWatcher(impactOnPriceLayout, impactOnPriceEditText));
        impactOnPricePerUnitEditText.addTextChangedListener(new DecimalTextWatcher(impactOnPricePerUnitLayout, impactOnPricePerUnitEditText));
        impactOnWeightEditText.addTextChangedListener(new DecimalTextWatcher(impactOnWeightLayout, impactOnWeightEditText));
        isbnEditText.addTextChangedListener(changeWatcher);
        ean13EditText.addTextChangedListener(changeWatcher);
        upcEditText.addTextChangedListener(changeWatcher);
        referenceEditText.addTextChangedListener(changeWatcher);
        availabilityDateEditText.addTextChangedListener(changeWatcher);
    }
    // endregion

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the combination from the saved-state bundle under the key item when a previous
        // state exists.
        if (savedInstanceState != null) {
            combination = savedInstanceState.getParcelable("item");
        }
        // Retaining the instance keeps the index, images and repository across configuration
        // changes, because only the combination is read back from the bundle.
        setRetainInstance(true);
        // The loader field inherited from BaseDetailFragment holds the edit presenter, and every
        // later use casts it back. setDataSource receives repository as it stands now, so only a
        // value that bind set before onCreate reaches it; bind does not call setDataSource.
        loader = new CombinationEditPresenter(this);
        ((CombinationEditPresenter) loader).setDataSource(repository);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items go into the fragment's own toolbar menu, not the menu passed in. Clearing it
        // first stops repeated calls from adding a second Apply item.
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        inflater.inflate(R.menu.menu_combination, toolbarMenu);
        // Kept so that setApplyEnabled can switch it. A click runs the presenter's save, which
        // checks the input and writes back the combination.
        applyMenuItem = toolbarMenu.findItem(R.id.action_apply);
        applyMenuItem.setOnMenuItemClickListener(item -> {
            ((CombinationEditPresenter) loader).save();
            return true;
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_product_combination, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        scrollView = view.findViewById(R.id.main_container);
        emptyView2 = view.findViewById(R.id.empty_view);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        upcEditText = view.findViewById(R.id.upc);
        ean13EditText = view.findViewById(R.id.ean13OrJan);
        isbnEditText = view.findViewById(R.id.isbn);
        impactOnWeightEditText = view.findViewById(R.id.impactOnWeight);
        impactOnPricePerUnitEditText = view.findViewById(R.id.impactOnPricePerUnitTaxExcl);
        impactOnPriceEditText = view.findViewById(R.id.impactOnPrice);
        costPriceEditText = view.findViewById(R.id.costPrice);
        referenceEditText = view.findViewById(R.id.reference);
        minimumQuantityEditText = view.findViewById(R.id.minimumQuantity);
        availabilityDateEditText = view.findViewById(R.id.availabilityDate);
        quantityEditText = view.findViewById(R.id.combinationQuantity);
        defaultCheckBox = view.findViewById(R.id.isDefaultCombinationCheckBox);
        imagesRecyclerView = view.findViewById(R.id.imagesRecyclerView);
        noImagesView = view.findViewById(R.id.noImages);
        minimumQuantityLayout = view.findViewById(R.id.minimumQuantityTextInputLayout);
        costPriceLayout = view.findViewById(R.id.costPriceTextInputLayout);
        impactOnPriceLayout = view.findViewById(R.id.impactOnPriceTextInputLayout);
        impactOnPricePerUnitLayout = view.findViewById(R.id.impactOnPricePerUniTextInputLayout);
        impactOnWeightLayout = view.findViewById(R.id.impactOnWeightTextInputLayout);
        isbnLayout = view.findViewById(R.id.isbnTextInputLayout);

        // Touching outside an input hides the soft keyboard.
        KeyboardHelper.setupTouchToHideKeyboard(view);

        // The date field opens a picker seeded with its current text, and the tag string tells
        // onDateSet which field to fill.
        availabilityDateEditText.setOnClickListener(v ->
                showDatePicker(availabilityDateEditText.getText().toString(), "AVAILABILITY_DATE"));

        // A click on the checkbox goes straight to the presenter, which recomputes the default
        // flag across the whole combination list and not just this box.
        defaultCheckBox.setOnClickListener(v -> ((CombinationEditPresenter) loader).setDefaultCombination());

        return view;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Reads back the tag set in showDatePicker. Any tag other than AVAILABILITY_DATE is
        // ignored.
        String tag = (String) datePicker.getTag();
        Calendar c = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar's, so month passes through unchanged.
        // Hour and minute are set to 0 before DateUtils formats the date.
        c.set(year, month, day, 0, 0);
        String formattedDate = DateUtils.formatDate(c.getTime());

        if (tag.equals("AVAILABILITY_DATE")) {
            availabilityDateEditText.setText(formattedDate);
        }
    }

    private void showDatePicker(String date, String tag) {
        // Starts from DateUtils.toCalendar, then overrides the time in one of two ways. Text the
        // Date(String) constructor can parse sets it; empty or unparseable text gives the current
        // date, with the exception only printed.
        Calendar calendar = DateUtils.toCalendar(date);
        Date newDate = null;
        if (!TextUtils.isEmpty(date)) {
            try {
                newDate = new Date(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        calendar.setTime(newDate != null ? newDate : new Date());

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        DatePicker datePicker = dialog.getDatePicker();
        // The tag travels with the picker so onDateSet can tell which field asked for it.
        datePicker.setTag(tag);
        dialog.show();
    }

    /**
     * Runs once the view exists. The combination and images must reach the presenter before
     * populateView, because populateView reads the image count and stops early on a null
     * combination.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The cast that follows requires an AppCompatActivity host, so that the fragment's toolbar
        // becomes the action bar.
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        // Outside two-pane mode the host is cast to OnePaneActivity to turn off the drawer indicator
        // on this screen.
        if (!MainApp.getInstance().isTwoPane()) {
            ((OnePaneActivity) activity).drawerToggle.setDrawerIndicatorEnabled(false);
        }

        // Set horizontal layout manager for the images recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imagesRecyclerView.setLayoutManager(layoutManager);
        // The adapter's item count follows imageList, so the list size is not fixed.
        imagesRecyclerView.setHasFixedSize(false);

        // Adapter for the images that can be assigned to the combination
        imageAdapter = new SelectedImagesAdapter(imageList, (CombinationEditPresenter) loader);
        imagesRecyclerView.setAdapter(imageAdapter);

        // ISBN is shown only when compareVersions ranks the current connection's version at or
        // above 1.7. The presenter applies the same check when it fills and saves the ISBN.
        if (StringUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getVersion(), "1.7") >= 0) {
            isbnLayout.setVisibility(View.VISIBLE);
        } else {
            isbnLayout.setVisibility(View.GONE);
        }

        ((CombinationEditPresenter) loader).setCombination(combination);
        ((CombinationEditPresenter) loader).setImages(imageList);
        ((CombinationEditPresenter) loader).populateView();
    }

    @Override
    public void setProgressVisible(boolean show) {
        // The spinner is shown by populateView while it fills the fields and hidden when filling
        // ends.
        if (show) {
            loadingSpinner.setVisibility(View.VISIBLE);
        } else {
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEmptyViewVisible(boolean show) {
        // The empty view appears when populateView finds no combination to show.
        if (show) {
            emptyView2.setVisibility(View.VISIBLE);
        } else {
            emptyView2.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMainContainerVisible(boolean show) {
        if (show) {
            scrollView.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(String title) {
        // In two-pane mode the title goes into a TextView in the layout, formatted with title_edit,
        // instead of into the toolbar.
        if (!MainApp.getInstance().isTwoPane()) {
            toolbar.setTitle(title);
        } else {
            TextView toolbarTitle = view.findViewById(R.id.title_product_combination);
            toolbarTitle.setText(getResources().getString(R.string.title_edit, title));
        }
    }

    @Override
    public String getAvailabilityDate() {
        // Returns the formatted date text. save parses it with DateUtils.parseDate and uses 0 when
        // it is empty.
        return availabilityDateEditText.getText().toString();
    }

    @Override
    public void setAvailabilityDate(String date) {
        availabilityDateEditText.setText(date);
    }

    @Override
    public void setDefaultChecked(boolean checked) {
        // Set only by populateView from combination.isDefault; a user click goes to the presenter
        // instead.
        defaultCheckBox.setChecked(checked);
    }

    @Override
    public String getImpactOnWeight() {
        return impactOnWeightEditText.getText().toString();
    }

    @Override
    public void setImpactOnWeight(String value) {
        impactOnWeightEditText.setText(value);
    }

    @Override
    public String getCostPrice() {
        return costPriceEditText.getText().toString();
    }

    @Override
    public void setCostPrice(String value) {
        costPriceEditText.setText(value);
    }

    @Override
    public String getReference() {
        return referenceEditText.getText().toString();
    }

    @Override
    public void setReference(String value) {
        referenceEditText.setText(value);
    }

    @Override
    public String getEan13() {
        return ean13EditText.getText().toString();
    }

    @Override
    public void setEan13(String value) {
        ean13EditText.setText(value);
    }

    @Override
    public String getUpc() {
        return upcEditText.getText().toString();
    }

    @Override
    public void setUpc(String value) {
        upcEditText.setText(value);
    }

    @Override
    public String getIsbn() {
        return isbnEditText.getText().toString();
    }

    @Override
    public void setIsbn(String value) {
        isbnEditText.setText(value);
    }

    /**
     * The quantity error always appears under minimum quantity. The presenter raises it when the
     * minimum exceeds the quantity or a quantity field is not an integer, and
     * LeadingZeroTextWatcher clears it before each edit.
     */
    @Override
    public void setQuantityError(boolean show) {
        if (show) {
            minimumQuantityLayout.setErrorEnabled(true);
            minimumQuantityLayout.setError(context.getString(R.string.msg_error_quantity_for_sale));
        } else {
            minimumQuantityLayout.setErrorEnabled(false);
        }
    }

    @Override
    public void goBack() {
        // getActivity returns null once the fragment is detached, and then nothing happens;
        // otherwise a back press closes the screen.
        if (getActivity() != null)
            getActivity().onBackPressed();
    }

    @Override
    public void setApplyEnabled(boolean enabled) {
        // applyMenuItem is assigned in onCreateOptionsMenu, so this call depends on the menu
        // having been created first.
        applyMenuItem.setEnabled(enabled);
    }

    @Override
    public void saveCombination() {
        // Hands the combination, already filled in by save, to the list presenter at the index
        // received in bind.
        repository.updateCombination(combination, combinationIndex);
    }

    @Override
    public void notifyImageChanged(int position) {
        // Redraws only the toggled image, so its selected icon matches the combination's image
        // list.
        imageAdapter.notifyItemChanged(position);
    }

    @Override
    public String getMinimumQuantity() {
        return minimumQuantityEditText.getText().toString();
    }

    @Override
    public void setMinimumQuantity(String value) {
        minimumQuantityEditText.setText(value);
    }

    @Override
    public String getImpactOnPricePerUnit() {
        return impactOnPricePerUnitEditText.getText().toString();
    }

    @Override
    public void setImpactOnPricePerUnit(String value) {
        impactOnPricePerUnitEditText.setText(value);
    }

    @Override
    public String getQuantity() {
        return quantityEditText.getText().toString();
    }

    @Override
    public void setQuantity(String value) {
        quantityEditText.setText(value);
    }

    @Override
    public String getImpactOnPrice() {
        return impactOnPriceEditText.getText().toString();
    }

    @Override
    public void setImpactOnPrice(String value) {
        impactOnPriceEditText.setText(value);
    }

    @Override
    public void setNoImagesVisible(boolean show) {
        // Shown when the product's image list is empty, as decided in populateView.
        if (show) {
            noImagesView.setVisibility(View.VISIBLE);
        } else {
            noImagesView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(Object params) {
        // A CombinationItemParcelableObject supplies the combination, position, images and list
        // presenter. Anything else yields a blank Combination and leaves the other fields as they
        // were.
        if (params instanceof CombinationItemParcelableObject) {
            combination = ((CombinationItemParcelableObject) params).getCombination();
            combinationIndex = ((CombinationItemParcelableObject) params).getPosition();
            imageList = ((CombinationItemParcelableObject) params).getImages();
            repository =  ((CombinationItemParcelableObject) params).getCombinationPresenter();
        } else {
            combination = new Combination();
        }

        // The presenter exists only after onCreate. When it does, it receives the new combination,
        // and refresh clears and then refills the form.
        if (loader != null) {
            ((CombinationEditPresenter) loader).setCombination(combination);
            loader.refresh();
        }
    }

    /**
     * Watches the integer quantity fields. It clears the quantity error before each edit, enables
     * Apply on each change and strips leading zeros.
     */
    private class LeadingZeroTextWatcher implements TextWatcher {

        private EditText editText;

        public LeadingZeroTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            setQuantityError(false);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ((CombinationEditPresenter) loader).onInputChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String string = s.toString();
            // Removes one leading zero when there is more than one character. setText re-enters
            // this watcher, so 007 becomes 07 and then 7, while a lone 0 stays; the cursor is then
            // placed at the end.
            if (s.length() > 1 && s.toString().startsWith("0")) {
                editText.setText(string.substring(1));
                editText.setSelection(editText.getText().length());
            }
        }

    }

    /**
     * Watches the decimal fields: cost price, price impact, unit price impact and weight impact.
     */
    private class DecimalTextWatcher implements TextWatcher {

        EditText editText;
        TextInputLayout layout;
        DecimalTextWatcher(TextInputLayout layout, EditText editText) {
            this.layout = layout;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself, trimmed, rather than s. Text such as .5 or exactly 0. shows
            // the error and leaves Apply alone, while 0.5 clears the error and enables Apply.
            String enteredText = editText.getText().toString().trim();
            if (enteredText.startsWith(".") || enteredText.equals("0.")) {
                layout.setErrorEnabled(true);
                layout.setError(context.getString(R.string.msg_error_decimal_input));
            } else {
                ((CombinationEditPresenter) loader).onInputChanged();
                layout.setErrorEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    /**
     * Shared by the reference, barcode and date fields. Any change enables Apply, and nothing is
     * checked.
     */
    TextWatcher changeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ((CombinationEditPresenter) loader).onInputChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
