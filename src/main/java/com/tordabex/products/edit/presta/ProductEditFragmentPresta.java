/*
 * Edits one store product on a single form. As fields change, widget values are copied into the
 * presenter's product object, and the presenter pushes loaded values back through the overriding
 * setters and show methods. onViewCreated creates the PrestaProductEditor, while bind forwards the
 * product id only when that presenter already exists, so both paths set it. The form switches
 * between a simple product with quantity rows and a product with combinations, and asks the
 * presenter before existing combinations are dropped. Images, specific prices and priority
 * spinners are built as views at run time and report back to the presenter through click and
 * selection listeners.
 */
package com.tordabex.products.edit.presta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.KeyboardHelper;

import butterknife.ButterKnife;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.pickup.BaseDropDownAdapter;
import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.MyBaseEditFragment;
import com.tordabex.products.edit.combination.ui.CombinationsFragment;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.Manufacturer;
import com.tordabex.products.edit.presta.model.ProductObjectForCombinations;
import com.tordabex.products.edit.presta.model.SpecificPrice;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.StringUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The overriding setters and show methods fill widgets from presenter data. The protected change
 * methods read widgets and write into presenter.getProduct(), and the click methods open dialogs
 * or menus, so all of them need onViewCreated to have run first.
 */
public class ProductEditFragmentPresta extends MyBaseEditFragment implements SpecificPriceView {
    /**
     * Same object as the inherited loader field, kept with its concrete type. It is null until
     * onViewCreated.
     */
    PrestaProductEditor presenter;

    protected TextView costPrice;
    protected TextView mDescription;
    protected TextView mDescriptionShort;
    protected TextView mReference;
    protected EditText mFriendlyURL;
    protected TextView mMetaTitle;
    protected TextView mMetaDescription;
    protected LinearLayout mPriorityContainer;

    protected CheckBox appllyToAllProducts;
    protected EditText minimumQuantity;
    LinearLayout mSpecificPriceContainer;
    protected SwitchCompat enableProduct;
    protected EditText labelInStock;
    protected EditText labelOutOfStock;
    protected EditText availabilityDate;
    protected Spinner behaviorWhenOutOfStock;
    protected Spinner mTaxClassesSpinner;
    protected Spinner manufacturerSpinner;
    protected LinearLayout mImagesList;
    protected ImageButton mAddImage;
    protected Button btnOpenCombinations;
    View mCombinationCollapseContainer;

    /**
     * Row model handed in through bind. Its product id seeds the presenter, and it is passed on
     * with the product when the combinations screen opens.
     */
    ProductModel productModel;
    /**
     * Created on the first showTaxRules call and reused afterwards.
     */
    private ValueTextSpinnerAdapter taxClassAdapter;
    /**
     * Replaced on every showManufacturers call.
     */
    private ManufacturerSpinnerAdapter manufacturerAdapter;

    TextView productIdTitle;
    TextView productIdValue;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK &&
                (data != null)) {
            presenter.updateCode(data.getStringExtra("barcode"), requestCode);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inherited view field is assigned before the superclass call and before ButterKnife
        // binds the widgets against it.
        view = inflater.inflate(R.layout.fragment_product_edit_prestashop, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);
        // The product id views are bound only in two-pane mode and stay null otherwise; resetForm
        // touches them only under the same check.
        if (MainApp.getInstance().isTwoPane()) {
            productIdTitle = (TextView) view.findViewById(R.id.productIdTitle);
            productIdValue = (TextView) view.findViewById(R.id.productIdValue);
        }
        KeyboardHelper.setupTouchToHideKeyboard(view);
        return view;
    }

    /**
     * Choosing combinations hides the quantity rows, shows the combinations button and sets the
     * delete flag. Choosing simple while that flag is set and the product already has combinations
     * only opens the confirmation dialog, and the break leaves the button and hidden rows as they
     * are until the presenter gets the answer. Otherwise the simple layout is restored. An
     * unchecked button changes nothing.
     */
    public void onRadioButtonClicked(RadioButton view) {
        boolean checked = view.isChecked();
        switch (view.getId()) {
            case R.id.radioProductWithCombination:
                if (checked) {
                    btnOpenCombinations.setVisibility(View.VISIBLE);
                    setQuantityRowsVisible(false);
                    presenter.setDeletingCombinations(true);
                }
                break;
            case R.id.radioSimpleProduct:
                if (checked) {
                    if (presenter.isDeletingCombinations()
                            && presenter.getProduct().isHasCombination()) {
                        showDeleteCombinationsDialog();
                        break;
                    }
                    btnOpenCombinations.setVisibility(View.GONE);
                    setQuantityRowsVisible(true);
                }
                break;
        }
    }

    public void setQuantityRowsVisible(boolean visible) {
        // The quantity fields are laid out differently depending on the shop version
        String version = MainApp.getInstance().getCurrentConnection().getVersion();
        // Version "1.7" or newer toggles the whole quantity container. A version that compares
        // exactly -1 against "1.7" and exactly 1 against "1.6" toggles four rows, including
        // out-of-stock behaviour. Anything else, such as exactly "1.6", toggles only quantity,
        // minimum quantity and availability date.
        if (StringUtils.compareVersions(version, "1.7") >= 0) {
            if (visible) {
                mProductQuantityContainer.setVisibility(View.VISIBLE);
            } else {
                mProductQuantityContainer.setVisibility(View.GONE);
            }
        } else if (StringUtils.compareVersions(version, "1.7") == -1
                && StringUtils.compareVersions(version, "1.6") == 1) {
            if (visible) {
                mProductQuantityRow.setVisibility(View.VISIBLE);
                mMinimumQuantityRow.setVisibility(View.VISIBLE);
                mAvailabilityDateRow.setVisibility(View.VISIBLE);
                mBehaviorWhenOutOfStockRaw.setVisibility(View.VISIBLE);
            } else {
                mProductQuantityRow.setVisibility(View.GONE);
                mMinimumQuantityRow.setVisibility(View.GONE);
                mAvailabilityDateRow.setVisibility(View.GONE);
                mBehaviorWhenOutOfStockRaw.setVisibility(View.GONE);
            }
        } else {
            if (visible) {
                mProductQuantityRow.setVisibility(View.VISIBLE);
                mMinimumQuantityRow.setVisibility(View.VISIBLE);
                mAvailabilityDateRow.setVisibility(View.VISIBLE);
            } else {
                mProductQuantityRow.setVisibility(View.GONE);
                mMinimumQuantityRow.setVisibility(View.GONE);
                mAvailabilityDateRow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bind(Object data) {
        // The cast throws ClassCastException if data is not a ProductModel. If the presenter does
        // not exist yet, onViewCreated forwards the id later.
        productModel = (ProductModel) data;
        if (presenter != null) {
            presenter.setProductId(productModel.getProduct_id());
        }
    }

    @Override
    public void watchFriendlyUrl(boolean watch) {
        if (watch) {
            mFriendlyURL.addTextChangedListener(friendlyUrlWatcher);
        } else {
            mFriendlyURL.removeTextChangedListener(friendlyUrlWatcher);
        }
    }

    @Override
    public void setReference(String reference) {
        mReference.setText(reference);
    }

    @Override
    public void setEditable(boolean editable) {
        enableProduct.setChecked(editable);
    }

    @Override
    public void setDescription(String msg) {
        mDescription.setText(msg);
    }

    @Override
    public void setCostPrice(String msg) {
        costPrice.setText(msg);
    }

    @Override
    public void setDescriptionShort(String msg) {
        mDescriptionShort.setText(msg);
    }

    @Override
    public void setFriendlyUrl(String msg) {
        mFriendlyURL.setText(msg);
    }

    @Override
    public void setMetaTitle(String msg) {
        mMetaTitle.setText(msg);
    }

    @Override
    public void setInStockLabel(String msg) {
        labelInStock.setText(msg);
    }

    @Override
    public void setMetaDescription(String msg) {
        mMetaDescription.setText(msg);
    }

    @Override
    public void clearForm() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void setMinimumQuantity(String msg) {
        minimumQuantity.setText(msg);
    }

    @Override
    public void selectOutOfStockBehaviour(String msg) {
        if (msg.equals("")) {
            behaviorWhenOutOfStock.setSelection(0);
        } else {
            behaviorWhenOutOfStock.setSelection(Integer.valueOf(msg));
        }
    }

    @Override
    public void setOutOfStockLabel(String msg) {
        labelOutOfStock.setText(msg);
    }

    /**
     * Every way of closing the dialog reports to the presenter: the positive button sends true,
     * while the cancel button and a cancel of the dialog send false.
     */
    public void showDeleteCombinationsDialog() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.delete_all_combinations_dialog_request)
                .setPositiveButton(R.string.positive_button, (dialogInterface, i) -> presenter.onDeleteCombinationsAnswer(true))
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> presenter.onDeleteCombinationsAnswer(false))
                .setOnCancelListener(dialogInterface -> presenter.onDeleteCombinationsAnswer(false))
                .create().show();
    }

    @Override
    public void showManufacturers(String name) {
        manufacturerAdapter = new ManufacturerSpinnerAdapter(getPresenter().getReferenceData().getManufacturers(), manufacturerSpinner);
        manufacturerSpinner.setAdapter(manufacturerAdapter);
        manufacturerSpinner.setSelection(getPresenter().getReferenceData().getManufacturers().indexOf(new Manufacturer(name)));
        manufacturerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                getPresenter().getProduct().setIdManufacturer(getPresenter().getReferenceData().getManufacturers().get(which).getIdManufavturer());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public PrestaProductEditor getPresenter() {
        return presenter;
    }

    @Override
    public void showTaxRules(List<ValueText> taxRules) {
        if (taxClassAdapter == null) {
            taxClassAdapter = new ValueTextSpinnerAdapter(taxRules, mTaxClassesSpinner);
            mTaxClassesSpinner.setAdapter(taxClassAdapter);
        } else {
            taxClassAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void selectTaxRule(int position) {
        // The false argument turns off the selection animation.
        mTaxClassesSpinner.setSelection(position, false);
    }

    @Override
    public void showImages(List<ImageModel> imageModel) {
        if (imageModel == null) {
            return;
        }

        for (int i = 0; i < imageModel.size(); i++) {
            ImageView imageView = createImageView();
            imageView.setId(Integer.valueOf(imageModel.get(i).getImageId()));
            imageView.setOnClickListener(imageClickListener);
            ButtonUtils.loadImage(getContext(), imageModel.get(i).getImageUrl(), null, imageView, null);
            mImagesList.addView(imageView);
        }
    }

    /**
     * Forwards a specific price to the presenter. The price dialogs opened here get this fragment
     * as their target fragment.
     */
    public void updateSpecificPrice(SpecificPrice specificPrice) {
        presenter.updateSpecificPrice(specificPrice);
    }

    /**
     * Drop-down adapter over the manufacturer list. Labels come from each Manufacturer's getValue,
     * and the highlighted entry is whatever the given spinner has selected.
     */
    public class ManufacturerSpinnerAdapter extends BaseDropDownAdapter<Manufacturer> {

        private List<Manufacturer> manufacturers;
        private Spinner spinner;

        public ManufacturerSpinnerAdapter(List<Manufacturer> data, Spinner spinner) {
            super(data);
            this.manufacturers = data;
            this.spinner = spinner;
        }

        @Override
        protected int getSelectedIndex() {
            return spinner.getSelectedItemPosition();
        }

        @Override
        protected String getItemLabel(int position) {
            return manufacturers.get(position).getValue();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void showPriorities(List<String> priorityLabels) {
        mPriorityContainer.removeAllViews();

        for (int i = 0; i < priorityLabels.size(); i++) {
            if (priorityLabels.get(i).equals("id_customer")) {
                continue;
            }
            String[] labels = getResources().
                    getStringArray(R.array.priorityManagment);
            AppCompatSpinner spinner = new AppCompatSpinner(getActivity());
            spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    labels));
            spinner.setId(i);
            for (int j = 0; j < labels.length; j++) {
                // Every label position is checked, so when several positions map to the same key
                // (every position from 3 up gives "id_group"), the last match wins.
                if (showStoragePermissionDialog(j).equals(priorityLabels.get(i))) {
                    spinner.setSelection(j);
                }
            }
            spinner.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, R.color.solid_black));
            spinner.setOnItemSelectedListener(priorityItemSelectedListener);
            mPriorityContainer.addView(spinner);
        }
    }

    // Maps a priority spinner position to its priority key
    private String showStoragePermissionDialog(int i) {
        // For example, 1 gives "id_currency", while 3 or -1 both give "id_group".
        switch (i) {
            case 0:
                return "id_shop";

            case 1:
                return "id_currency";

            case 2:
                return "id_country";

            default:
                return "id_group";
        }
    }

    @Override
    public void showSpecificPrices(List<SpecificPrice> specificPriceList) {
        // Appends rows in list order without clearing. clearSpecificPrices empties the container,
        // header row included.
        for (SpecificPrice specificPrice : specificPriceList) {
            showSpecificPrice(specificPrice);
        }
    }

    /**
     * Tapping a row's remove icon removes that row and tells the presenter; tapping elsewhere
     * opens SpecificPriceDialogFragment for its price. Prices show with two decimals in US format,
     * so "12.5" appears as "12.50" and "-1.000000" appears blank. A discount of type "amount"
     * shows as " - 3.00", and any other type as " - 3.00 %". A non-numeric price or discount
     * throws NumberFormatException.
     */
    @Override
    public void showSpecificPrice(SpecificPrice specificPrice) {
        // The first row serves as a header and has no remove icon
        if (mSpecificPriceContainer.getChildCount() == 0) {
            View v = getActivity().getLayoutInflater().
                    inflate(R.layout.item_specific_price_presta, null, false);
            // INVISIBLE rather than GONE keeps the icon's layout space in the header row.
            v.findViewById(R.id.iconRemove).setVisibility(View.INVISIBLE);
            mSpecificPriceContainer.addView(v);
        }
        View itemView = getActivity().getLayoutInflater().
                inflate(R.layout.item_specific_price_presta, null, false);
        itemView.findViewById(R.id.iconRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.removeSpecificPrice(specificPrice);
                // Only this row is removed; the header row stays even after the last price goes.
                mSpecificPriceContainer.removeView(itemView);
            }
        });
        itemView.findViewById(R.id.item_specific_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpecificPriceDialogFragment fragment = new SpecificPriceDialogFragment();
                fragment.setSpecificPrice(specificPrice);
                // Request code 1 with this fragment as target, the same as clickAddSpecific.
                fragment.setTargetFragment(ProductEditFragmentPresta.this, 1);
                fragment.show(getFragmentManager(), "dialog");
            }
        });
        ((TextView) itemView.findViewById(R.id.availableFrom)).
                setText(DateUtils.formatDate(specificPrice.getDateFrom()));
        ((TextView) itemView.findViewById(R.id.price)).setText(specificPrice.getPrice().equals("-1.000000") ? "" :
                String.format(Locale.US, "%.2f", Double.parseDouble(specificPrice.getPrice())));
        if (specificPrice.getReductionType().equals("amount")) {
            ((TextView) itemView.findViewById(R.id.discount)).setText(" - " +
                    String.format(Locale.US, "%.2f", Double.parseDouble(specificPrice.getDiscount())));
        } else {
            ((TextView) itemView.findViewById(R.id.discount)).setText(" - " +
                    String.format(Locale.US, "%.2f", Double.parseDouble(specificPrice.getDiscount())) + " %");
        }
        mSpecificPriceContainer.addView(itemView);
    }

    @Override
    public void setAvailabilityDate(long date) {
        availabilityDate.setText(DateUtils.formatDate(date));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loader = new PrestaProductEditor(this);
        presenter = (PrestaProductEditor) loader;
        if (productModel != null) {
            presenter.setProductId(productModel.getProduct_id());
        }
    }

    /**
     * Each priority spinner's id is the index it got in showPriorities, so the product records the
     * chosen key under that index.
     */
    AdapterView.OnItemSelectedListener priorityItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            presenter.getProduct().setPriorityManagement(adapterView.getId(), showStoragePermissionDialog(i));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    private TextWatcher friendlyUrlWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Pattern p = Pattern.compile("[A-Za-z0-9_-]*");
            Matcher m = p.matcher(mFriendlyURL.getText().toString().substring(start, start + count));
            if (m.matches()) {
                presenter.getProduct().setFriendlyUrl(mFriendlyURL.getText().toString());
            } else {
                // Reject the input by restoring the last accepted value
                mFriendlyURL.removeTextChangedListener(this);
                mFriendlyURL.setText(presenter.getProduct().getFriendlyUrl());
                mFriendlyURL.setSelection(mFriendlyURL.getText().toString().length());
                mFriendlyURL.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    protected void chageLanguageSpinnerSelectedItem() {
        // Reports the tax spinner's selected position to the presenter.
        presenter.onTaxRuleSelected(mTaxClassesSpinner.getSelectedItemPosition());
    }

    protected void changeApplyToAllProducts() {
        // The checkbox state is stored as 1 or 0.
        getPresenter().getProduct().setApplyToAll(appllyToAllProducts.isChecked() ? 1 : 0);
    }

    protected void changeAvailabilityDate() {
        // Parses the field text with DateUtils into the product; changeAvailiabilityDate does the
        // same through getPresenter().
        presenter.getProduct().setAvailabilityDate(DateUtils.parseDate(availabilityDate.getText().toString()));
    }

    protected void changeAvailiabilityDate() {
        getPresenter().getProduct().setAvailabilityDate(DateUtils.parseDate(availabilityDate.getText().toString()));
    }

    protected void changeCostPrice() {
        // Empty text leaves the product's cost price unchanged. Otherwise the number is stored
        // with six decimals in US format, so "12.5" becomes "12.500000", and non-numeric text
        // throws NumberFormatException.
        if (!costPrice.getText().toString().isEmpty()) {
            presenter.getProduct().setCostPriceTaxExcluded(String.format(Locale.US, "%.6f",
                    Double.parseDouble(costPrice.getText().toString())));
        }
    }

    protected void changeDescription() {
        presenter.getProduct().setDescription(mDescription.getText().toString());
    }

    protected void changeDescriptionShort() {
        presenter.getProduct().setDescriptionShort(mDescriptionShort.getText().toString());
    }

    protected void changeEan13OrJan() {
        presenter.getProduct().setEan13OrJan(mEan13OrJan.getText().toString());
    }

    protected void changeEnableProduct() {
        // Stored as "1" when the inherited mEnableProduct switch is on and "0" when it is off.
        presenter.getProduct().setStatus(String.valueOf(mEnableProduct.isChecked() ? 1 : 0));
    }

    protected void changeIsbn() {
        presenter.getProduct().setIsbn(mIsbn.getText().toString());
    }

    protected void changeLabelInstock() {
        presenter.getProduct().setInStock(labelInStock.getText().toString());
    }

    protected void changeLabelOutOfStock() {
        presenter.getProduct().setOutOfStock(labelOutOfStock.getText().toString());
    }

    protected void changeMetaDescription() {
        presenter.getProduct().setMetaDescription(mMetaDescription.getText().toString());
    }

    protected void changeMetaTitle() {
        presenter.getProduct().setMetaTitle(mMetaTitle.getText().toString());
    }

    protected void changeMinimum_quantity() {
        // Empty input is replaced by "0" in both the field and the product, so the product never
        // gets an empty minimum.
        String minimumQuantity = this.minimumQuantity.getText().toString();
        if (minimumQuantity.isEmpty()) {
            minimumQuantity = "0";
            this.minimumQuantity.setText("0");
        }
        presenter.getProduct().setMinimumQuantity(minimumQuantity);
    }

    protected void changeName() {
        String name = mProductName.getText().toString();
        // An empty name marks the field with an error but is still stored in the product.
        if (name.isEmpty()) {
            mProductName.setError(getString(R.string.product_name_cannot_be_empty));
        }
        presenter.getProduct().setName(name);
    }

    protected void changePrice() {
        String price = mPrice.getText().toString();
        // An empty price becomes "0.0". Other text is stored exactly as typed, without the
        // formatting the cost price gets.
        if (price.isEmpty()) {
            price = "0.0";
            mPrice.setText("0.0");
        }
        presenter.getProduct().setPriceTaxExcluded(price);
    }

    protected void changeQuantity() {
        String quantity = mQuantity.getText().toString();
        // An empty quantity becomes "0" in both the field and the product.
        if (quantity.isEmpty()) {
            quantity = "0";
            mQuantity.setText("0");
        }
        presenter.getProduct().setQuantity(quantity);
    }

    protected void changeReference() {
        presenter.getProduct().setReference(mReference.getText().toString());
    }

    protected void changeUpc() {
        presenter.getProduct().setUpc(mUpc.getText().toString());
    }

    protected void clickAddImage() {
        // Modules older than version 54 only get a toast asking for an update. Otherwise a popup
        // offers library or camera, and both presenter calls pass false.
        if (MainApp.getInstance().getCurrentConnection().moduleVersion < 54) {
            showToast2(getActivity().getResources().getString(R.string.update_module_optimize_image_management));
        } else {
            PopupMenu popup = new PopupMenu(getContext(), mAddImage);
            popup.getMenuInflater().inflate(R.menu.menu_add_image, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.choose_from_library:
                            presenter.chooseFromLibrary(false);
                            break;
                        case R.id.take_photo:
                            presenter.takePhoto(false);
                            break;
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    protected void clickAddSpecific() {
        // Opens the price dialog without a price set, unlike a row click in showSpecificPrice,
        // which passes that row's price.
        SpecificPriceDialogFragment fragment = new SpecificPriceDialogFragment();
        fragment.setTargetFragment(this, 1);
        fragment.show(getFragmentManager(), "dialog");
    }

    protected void clickAvailiabilityDate() {
        // Seeds the picker with the date currently in the field.
        showDatePicker(availabilityDate.getText().toString());
    }

    @Override
    public void setCombinationMode(boolean withCombinations) {
        if (withCombinations) {
            setQuantityRowsVisible(false);
            ((RadioButton) view.findViewById(R.id.radioProductWithCombination)).setChecked(true);
            btnOpenCombinations.setVisibility(View.VISIBLE);
            presenter.setDeletingCombinations(true);

        } else {
            setQuantityRowsVisible(true);
            ((RadioButton) view.findViewById(R.id.radioSimpleProduct)).setChecked(true);
            btnOpenCombinations.setVisibility(View.GONE);
            presenter.setDeletingCombinations(false);
        }
    }

    @Override
    public void setCombinationSectionVisible(boolean visible) {
        if (visible) {
            mCombinationCollapseContainer.setVisibility(View.VISIBLE);
        } else {
            mCombinationCollapseContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setCombinationChoiceEnabled(boolean enabled) {
        view.findViewById(R.id.radioSimpleProduct).setEnabled(enabled);
        view.findViewById(R.id.radioProductWithCombination).setEnabled(enabled);
        btnOpenCombinations.setEnabled(enabled);
    }

    @Override
    public void clearImages() {
        mImagesList.removeAllViews();
    }

    @Override
    public void clearSpecificPrices() {
        mSpecificPriceContainer.removeAllViews();
    }

    protected void openCombinations() {
        // When the checker rejects code 5012, the upgrade dialog opens and the form falls back to
        // simple mode through setCombinationMode(false), which also clears the delete flag.
        if (!ModuleUpdateChecker.getInstance().isModuleSupported(5012)) {
            ModuleUpdateChecker.getInstance().showUpgradeDialog(getActivity(), getContext(), 5012);
            setCombinationMode(false);
        } else {
            openCombinationList();
        }
    }

    protected void selectBehaviour() {
        // Stores the selected item's id as a string; selectOutOfStockBehaviour reads such a value
        // back as a spinner position.
        presenter.getProduct().setAvailableForOrder(String.valueOf(behaviorWhenOutOfStock.getSelectedItemId()));
    }

    @Override
    public void resetForm() {
        if (MainApp.getInstance().isTwoPane()) {
            if (presenter.getProduct().getId() > 0) {
                productIdValue.setText(String.valueOf(presenter.getProduct().getId()));
            } else {
                productIdTitle.setText(getActivity().getResources().getString(R.string.new_product));
            }
        }
    }

    /**
     * Builds a 100dp square thumbnail with 4dp left and right margins, which is 200px and 8px
     * where one dp is two pixels. setBackground exists only from API 16, so older devices use
     * setBackgroundDrawable.
     */
    private ImageView createImageView() {
        int imageSize = ButtonUtils.dpToPx(100, getResources());
        int imageMargin = ButtonUtils.dpToPx(4, getResources());
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        layoutParams.setMargins(imageMargin, 0, imageMargin, 0);
        imageView.setLayoutParams(layoutParams);
        if (Build.VERSION.SDK_INT >= 16) {
            imageView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.image_border));
        } else {
            imageView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.image_border));
        }
        return imageView;
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the same module version gate as clickAddImage. The delete item passes the
            // tapped view, whose id is the image id set in showImages.
            if (MainApp.getInstance().getCurrentConnection().moduleVersion < 54) {
                if (getActivity() != null) {
                    showToast2(getActivity().getResources().getString(R.string.update_module_optimize_image_management));
                }
            } else {
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.getMenuInflater().inflate(R.menu.menu_edit_image, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.delete) {
                            presenter.onImageViewRemoved(v);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        }
    };

    private void openCombinationList() {
        // Both modes pass the product, the row model and the reference data wrapped in one
        // ProductObjectForCombinations. The host is cast to TwoPaneActivity or OnePaneActivity by
        // layout mode, so any other host throws ClassCastException.
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) activity).openScreen(666, new ProductObjectForCombinations(
                    presenter.getProduct(),
                    productModel,
                    presenter.getReferenceData()));
        } else {
            CombinationsFragment fragment = new CombinationsFragment();
            fragment.setProductObject(new ProductObjectForCombinations(
                    presenter.getProduct(),
                    productModel,
                    presenter.getReferenceData()));
            ((OnePaneActivity) activity).showFragment("ProductCombinationListFragment", fragment);
        }
    }

    private void showDatePicker(String date) {
        // The calendar's year, month and day of month (DATE) seed the picker's initial day.
        Calendar calendar = DateUtils.toCalendar(date);

        DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        // Hour and minute are zeroed for the chosen day, then milliseconds are
                        // divided by 1000 into seconds, so 1,500,000,000,000 ms becomes
                        // 1,500,000,000.
                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0);
                        // The picked date goes only into the text field; the product gets it when
                        // changeAvailabilityDate parses that text.
                        setAvailabilityDate(calendar.getTime().getTime() / 1000);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        pickerDialog.show();
    }
}
