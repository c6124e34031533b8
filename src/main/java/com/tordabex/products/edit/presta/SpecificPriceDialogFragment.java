/*
 * Provides a dialog that builds a new product specific price, or shows an existing one read-only.
 * onCreateDialog inflates and binds the layout and fills the currency, country and customer-group
 * spinners from the target fragment's reference data, which is cast to ProductEditFragmentPresta
 * each time. If setSpecificPrice was called beforehand, it copies that price into the fields and
 * disables them. Typing in the customer field starts a background search through
 * CustomerSearchTask whose results feed the autocomplete list, and picking one attaches a single
 * customer chip through addCustomer. Save parses the fields back into specificPrice and hands it
 * to the target fragment.
 */
package com.tordabex.products.edit.presta;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.BaseDialogFragment;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.pickup.BaseDropDownAdapter;
import com.tordabex.products.edit.MyBaseEditFragment;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.Country;
import com.tordabex.products.edit.presta.model.Currency;
import com.tordabex.products.edit.presta.model.Customer;
import com.tordabex.products.edit.presta.model.CustomerGroup;
import com.tordabex.products.edit.presta.model.SpecificPrice;
import com.tordabex.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SpecificPriceDialogFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

    protected EditText mProductPrice;

    protected EditText mDateFrom;
    protected EditText mDateTo;

    protected Spinner mSpinnerCurrencies;
    protected Spinner mSpinnerCountries;
    protected Spinner mSpinnerGroups;

    private CountrySpinnerAdapter countryAdapter;
    private CurrencySpinnerAdapter currencyAdapter;
    private CustomerGroupSpinnerAdapter groupAdapter;

    protected AutoCompleteTextView mCustomer;

    protected EditText mStartingAt;
    protected EditText mDiscount;
    protected Spinner mDiscountType;
    protected Spinner mDiscountTax;

    protected LinearLayout mCustomerContainer;

    protected CheckBox mCheckBoxLeaveInitialPrice;

    protected View containerDiscountTax;


    private MyBaseEditFragment.ValueTextSpinnerAdapter taxAdapter;
    private MyBaseEditFragment.ValueTextSpinnerAdapter discountTypeAdapter;

    /**
     * Holds the price supplied for view mode, or a fresh SpecificPrice created at the end of
     * onCreateDialog; Save writes into this same object and passes it to the target fragment.
     */
    private SpecificPrice specificPrice;
    /**
     * Set once an existing price has been loaded; it hides Save and stops the customer chip's
     * remove icon from working.
     */
    private boolean editing;


    /**
     * Holds the latest customer search; starting a new query cancels this one first.
     */
    private CustomerSearchTask customerTask;


    /**
     * Receives the search response from onPostExecute, so it runs on the UI thread and may touch
     * views.
     */
    interface CustomerSearchListener {
        void onCustomersLoaded(ApiResponse response);
    }

    /**
     * Holds the last query sent, so the same three characters typed again do not repeat the
     * request. It starts empty, so the first three-character text always triggers a search.
     */
    private String lastCustomerQuery = "";
    /**
     * Maps the response's customer_list array into Customer objects and a parallel list of their
     * display values in the same order. An index in values is therefore also the index of its
     * Customer.
     */
    private CustomerSearchListener customerTaskListener = new CustomerSearchListener() {
        @Override
        public void onCustomersLoaded(ApiResponse response) {
            Gson mapper = new Gson();
            JSONArray jsonArray = response.json.optJSONArray("customer_list");
            final List<Customer> customers = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                customers.add(mapper.fromJson(String.valueOf(jsonArray.optJSONObject(i)), Customer.class));
            }
            final List<String> values = new ArrayList<>();
            for (int i = 0; i < customers.size(); i++) {
                values.add(customers.get(i).getValue());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainApp.getInstance(), R.layout.item_autocomplete_customer, values);

            mCustomer.setAdapter(adapter);

            // Setting the text to itself makes the field filter against the new adapter and fires
            // changeCustomer again, but the unchanged query stops a second search; the cursor is
            // then moved back to the end.
            mCustomer.setText(mCustomer.getText().toString());
            mCustomer.setSelection(mCustomer.getText().length());

            mCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The clicked suggestion's text is already in the field, so its index in
                    // values finds the matching Customer; the field is cleared once the chip is
                    // added.
                    int selectPosition = values.indexOf(mCustomer.getText().toString());
                    addCustomer(customers.get(selectPosition));
                    mCustomer.setText("");
                }
            });
        }
    };

    /**
     * Sends one find_customer request off the UI thread and hands the response to the listener on
     * the UI thread.
     */
    protected static class CustomerSearchTask extends AsyncTask<RequestParams, Void, ApiResponse> {

        private CustomerSearchListener listener;
        private ModuleConnector request;

        public CustomerSearchTask(CustomerSearchListener listener) {
            this.listener = listener;
        }

        @Override
        protected ApiResponse doInBackground(RequestParams... params) {
            request = new ModuleConnector();
            request.cancelRequest();
            request.setModule(MainApp.getInstance().getCurrentConnection());
            request.setParams(params[0]);
            return request.execute();
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            listener.onCustomersLoaded(response);
        }

        /**
         * Called from the UI thread to abort the connector's request; it does nothing until
         * doInBackground has created the connector.
         */
        public void cancelRequest() {
            if (request != null) {
                request.cancelRequest();
            }
        }
    }

    /**
     * Called by the text watcher on every change in the customer field. For example, typing "smi"
     * searches "smi", typing "smit" searches nothing, and deleting back to "smi" sends nothing
     * because it matches lastCustomerQuery.
     */
    protected void changeCustomer() {
        // A search starts once exactly three characters are typed and the query has changed
        if (mCustomer.getText().toString().length() == 3 && !lastCustomerQuery.equals(mCustomer.getText().toString())) {
            lastCustomerQuery = mCustomer.getText().toString();
            RequestParams params = new RequestParams();
            params.put("call_function", "find_customer");
            params.put("search_value", mCustomer.getText().toString());
            if (customerTask == null) {
                customerTask = new CustomerSearchTask(customerTaskListener);
                customerTask.execute(params);
            } else {
                // The old task is stopped both at the connector and as an AsyncTask; a cancelled
                // AsyncTask skips onPostExecute, so stale results never replace newer suggestions.
                customerTask.cancelRequest();
                if (customerTask.getStatus() == AsyncTask.Status.RUNNING) {
                    customerTask.cancel(true);
                }
                customerTask = new CustomerSearchTask(customerTaskListener);
                customerTask.execute(params);
            }
        }
    }

    /**
     * Bound to the leave-initial-price checkbox. Unchecking re-enables the price field but leaves
     * the stored marker until Save overwrites it.
     */
    protected void checkLeaveInitialPrice(CompoundButton buttonView, boolean isChecked) {
        mProductPrice.setEnabled(!isChecked);
        if (isChecked) {
            // "-1.000000" keeps the product's initial price
            specificPrice.setPrice("-1.000000");
        }
    }

    /**
     * The field's current text seeds the picker, and the tag tells onDateSet which field to fill.
     */
    protected void clickDateFrom() {
        showDatePicker(mDateFrom.getText().toString(), "DATE_FROM");
    }

    protected void clickDateTo() {
        showDatePicker(mDateTo.getText().toString(), "DATE_TO");
    }

    private Unbinder binding;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        LayoutInflater inflater = LayoutInflater.from(getContext());
        View content = inflater.inflate(R.layout.fragment_specific_price_dialog, null);
        binding = ButterKnife.bind(this, content);

        // Each adapter keeps its spinner so it can report the current selection back to
        // BaseDropDownAdapter.
        countryAdapter = new CountrySpinnerAdapter(((ProductEditFragmentPresta)getTargetFragment()).getPresenter().getReferenceData().getCountries(), mSpinnerCountries);
        mSpinnerCountries.setAdapter(countryAdapter);
        currencyAdapter = new CurrencySpinnerAdapter(((ProductEditFragmentPresta)getTargetFragment()).getPresenter().getReferenceData().getCurrencies(), mSpinnerCurrencies);
        mSpinnerCurrencies.setAdapter(currencyAdapter);
        groupAdapter = new CustomerGroupSpinnerAdapter(((ProductEditFragmentPresta)getTargetFragment()).getPresenter().getReferenceData().getCustomerGroups(), mSpinnerGroups);
        mSpinnerGroups.setAdapter(groupAdapter);

        // Save stores mDiscountTax's selected item id as taxId, and loading maps taxId "1" to
        // position 1 and anything else to position 0.
        List<ValueText> modifyApplicationList = new ArrayList<>();
        modifyApplicationList.add(new ValueText("0", getContext().getString(R.string.tax_included)));
        modifyApplicationList.add(new ValueText("1", getContext().getString(R.string.tax_excluded)));
        taxAdapter = new MyBaseEditFragment.ValueTextSpinnerAdapter(modifyApplicationList, mDiscountTax);
        mDiscountTax.setAdapter(taxAdapter);

        // Position 0 is a fixed-amount discount and position 1 a percentage; load and save
        // translate these to reductionType "amount" and "percentage".
        List<ValueText> types = new ArrayList<>();
        types.add(new ValueText("0", "\u20ac"));
        types.add(new ValueText("1", "%"));
        discountTypeAdapter = new MyBaseEditFragment.ValueTextSpinnerAdapter(types, mDiscountType);
        mDiscountType.setAdapter(discountTypeAdapter);

        mDiscountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A percentage discount hides the tax choice, and Save then stores taxId "1";
                // INVISIBLE keeps the container's space in the layout.
                containerDiscountTax.setVisibility(position == 1 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // View mode applies only when setSpecificPrice ran before the dialog was created. Spinners
        // are matched by building a model holding only the id and finding it with indexOf, which
        // relies on those models' equals. Every input is then disabled.
        if (specificPrice != null) {

            // The keep-initial-price marker is shown as an empty price field.
            mProductPrice.setText(specificPrice.getPrice().equals("-1.000000") ? "" : specificPrice.getPrice());
            mDiscount.setText(specificPrice.getDiscount());
            mDateFrom.setText(DateUtils.formatDate(specificPrice.getDateFrom().longValue()));
            mDateTo.setText(DateUtils.formatDate(specificPrice.getDateTo().longValue()));
            mStartingAt.setText(specificPrice.getStartingAt());

            mSpinnerCurrencies.setSelection(((ProductEditFragmentPresta)getTargetFragment()).getPresenter().getReferenceData().getCurrencies().indexOf(new Currency(specificPrice.getCurrencyId())));
            mSpinnerCountries.setSelection(((ProductEditFragmentPresta)getTargetFragment()).getPresenter().getReferenceData().getCountries().indexOf(new Country(specificPrice.getCountryId())));
            mSpinnerGroups.setSelection(((ProductEditFragmentPresta)getTargetFragment()).getPresenter().getReferenceData().getCustomerGroups().indexOf(new CustomerGroup(specificPrice.getGroupId())));
            mDiscountTax.setSelection(specificPrice.getTaxId().equals("1") ? 1 : 0);
            // Any reductionType other than "amount" selects the percentage entry.
            mDiscountType.setSelection(!specificPrice.getReductionType().equals("amount") ? 1 : 0);

            mSpinnerCurrencies.setEnabled(false);
            mSpinnerCountries.setEnabled(false);
            mSpinnerGroups.setEnabled(false);

            mCustomer.setEnabled(false);
            mDateFrom.setEnabled(false);
            mDateTo.setEnabled(false);
            mStartingAt.setEnabled(false);
            mCheckBoxLeaveInitialPrice.setEnabled(false);

            mDiscount.setEnabled(false);
            mDiscountType.setEnabled(false);
            mDiscountTax.setEnabled(false);

            editing = true;


            // addCustomer runs after editing is set, so the chip's remove icon has no effect in
            // this mode.
            if (specificPrice.getCustomer() != null) {
                addCustomer(specificPrice.getCustomer());
            }

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(content)
                .setNegativeButton(MainApp.getInstance().getString(R.string.order_act_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // No listener is passed here, and the click handler is attached in onShow instead, because
        // AlertDialog's own button handling would dismiss the dialog even when parsing fails.
        builder.setPositiveButton(MainApp.getInstance().getString(R.string.btn_save), null);
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // In view mode nothing can be saved, so Save is hidden.
                if (editing) {
                    b.setVisibility(View.GONE);
                }
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Both numbers are written in Locale.US with six decimals, so "12.5"
                            // becomes "12.500000". An empty or non-numeric field throws
                            // NumberFormatException, which the catch below turns into a toast
                            // while the dialog stays open.
                            specificPrice.setDiscount(String.format(Locale.US, "%.6f", Double.parseDouble(mDiscount.getText().toString())));
                            specificPrice.setPrice(mCheckBoxLeaveInitialPrice.isChecked() ? "-1.000000" : String.format(Locale.US, "%.6f", Double.parseDouble(mProductPrice.getText().toString())));
                            specificPrice.setDateTo(DateUtils.parseDate(mDateTo.getText().toString()));
                            specificPrice.setDateFrom(DateUtils.parseDate(mDateFrom.getText().toString()));
                            specificPrice.setStartingAt(mStartingAt.getText().toString());
                            specificPrice.setCurrencyId(((Currency) mSpinnerCurrencies.getSelectedItem()).getId());
                            specificPrice.setCountryId(((Country) mSpinnerCountries.getSelectedItem()).getId());
                            specificPrice.setGroupId(((CustomerGroup) mSpinnerGroups.getSelectedItem()).getId());
                            specificPrice.setReductionType(mDiscountType.getSelectedItemId() == 0 ? "amount" : "percentage");
                            // When the tax container is hidden, which means a percentage discount,
                            // taxId is fixed at "1".
                            specificPrice.setTaxId(containerDiscountTax.getVisibility() == View.VISIBLE ? String.valueOf(mDiscountTax.getSelectedItemId()) : "1");

                            ((ProductEditFragmentPresta)getTargetFragment()).updateSpecificPrice(specificPrice);
                            dialog.dismiss();

                        } catch (Exception e) {
                            // Any failure while reading the fields, including a cast or a call on
                            // the target, ends up here and shows the fill-in-the-fields message.
                            e.printStackTrace();
                            showToast2(MainApp.getInstance().getResources().getString(R.string.fill_in_the_Apply_a_discount_and_Product_price_fields_if_they_are_active));
                        }
                    }
                });
            }
        });

        if (dialog.getWindow() != null) {
            // Resizes the window around the keyboard and keeps the keyboard hidden when the dialog
            // opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // This runs last so view mode keeps the supplied object; a new price starts empty and gets
        // its values only on Save, apart from a customer chip, which is stored as soon as it is
        // picked.
        if (!editing) {
            specificPrice = new SpecificPrice();
        }

        return dialog;
    }

    /**
     * The picker's month is zero-based, as Calendar.set expects, and time is set to midnight. The
     * picker's tag picks the target field, and an unknown tag leaves both fields unchanged.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String tag = (String) view.getTag();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth, 0, 0);
        String date = DateUtils.formatDate(calendar.getTime());
        switch (tag) {
            case "DATE_FROM":
                mDateFrom.setText(DateUtils.formatDate(date));
                break;
            case "DATE_TO":
                mDateTo.setText(DateUtils.formatDate(date));
                break;
        }
    }


    /**
     * Labels come from the given list, and the selected index is read from the spinner the adapter
     * was built with.
     */
    public class CountrySpinnerAdapter extends BaseDropDownAdapter<Country> {

        private List<Country> countries;
        private Spinner spinner;

        public CountrySpinnerAdapter(List<Country> countries, Spinner spinner) {
            super(countries);
            this.countries = countries;
            this.spinner = spinner;
        }

        @Override
        protected int getSelectedIndex() {
            return spinner.getSelectedItemPosition();
        }

        @Override
        protected String getItemLabel(int position) {
            return countries.get(position).getName();
        }
    }

    public class CurrencySpinnerAdapter extends BaseDropDownAdapter<Currency> {

        private List<Currency> currencies;
        private Spinner spinner;

        public CurrencySpinnerAdapter(List<Currency> currencies, Spinner spinner) {
            super(currencies);
            this.currencies = currencies;
            this.spinner = spinner;
        }

        @Override
        protected int getSelectedIndex() {
            return spinner.getSelectedItemPosition();
        }

        @Override
        protected String getItemLabel(int position) {
            return currencies.get(position).getName();
        }
    }

    /**
     * Works like the country and currency adapters but is static, so it keeps no reference to the
     * fragment.
     */
    public static class CustomerGroupSpinnerAdapter extends BaseDropDownAdapter<CustomerGroup> {

        private List<CustomerGroup> groups;
        private Spinner spinner;

        public CustomerGroupSpinnerAdapter(List<CustomerGroup> groups, Spinner spinner) {
            super(groups);
            this.groups = groups;
            this.spinner = spinner;

        }

        @Override
        protected int getSelectedIndex() {
            return spinner.getSelectedItemPosition();
        }

        @Override
        protected String getItemLabel(int position) {
            return groups.get(position).getName();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the search keeps its onPostExecute from reaching mCustomer after unbind has
        // nulled the view fields.
        if (customerTask != null) {
            customerTask.cancel(true);
        }
        super.onDestroyView();
        binding.unbind();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Call this before the dialog is created to open it in view mode; otherwise onCreateDialog
     * creates a new price.
     */
    public void setSpecificPrice(SpecificPrice specificPrice) {
        this.specificPrice = specificPrice;
    }


    /**
     * Empty text, "0000-00-00" or text that does not parse as yyyy-MM-dd opens the picker on
     * today. A parsable value opens it on that day.
     */
    private void showDatePicker(String value, String target) {
        Date date = null;
        Calendar historyCalendar = DateUtils.toCalendar(value);
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if(!TextUtils.isEmpty(value) && !value.equals("0000-00-00")) {
            try {
                date = new Date(inputDateFormat.parse(value).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        historyCalendar.setTime(date == null ? new Date() : date);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, historyCalendar.get(Calendar.YEAR), historyCalendar.get(Calendar.MONTH), historyCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setTag(target);
        datePickerDialog.show();
    }

    /**
     * Allows only one customer chip at a time. It returns early if the container already holds a
     * chip, or if the customer or its id is null. The customer is stored on specificPrice at once
     * rather than at Save, and the remove icon clears it only outside view mode.
     */
    private void addCustomer(final Customer customer) {
        if (mCustomerContainer.getChildCount() != 0) {
            return;
        }
        if (customer == null || customer.getIdCustomer() == null) {
            return;
        }
        final View customerView = getActivity().getLayoutInflater().inflate(R.layout.item_specific_price_customer, null, false);
        customerView.findViewById(R.id.iconRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!editing) {
                    mCustomerContainer.removeView(customerView);
                    specificPrice.setCustomer(null);
                }
            }
        });
        TextView title = (TextView) customerView.findViewById(R.id.customerName);
        title.setText(customer.getValue());
        mCustomerContainer.addView(customerView);

        specificPrice.setCustomer(customer);

    }

}
