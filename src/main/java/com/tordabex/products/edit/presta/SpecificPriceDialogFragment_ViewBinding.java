/*
 * Connects SpecificPriceDialogFragment's view fields to the views in its inflated layout and
 * routes their events to the fragment's methods. The fragment's ButterKnife.bind call in
 * onCreateDialog creates this binding. Clicks on the two date fields call clickDateFrom and
 * clickDateTo, every text change in the customer field calls changeCustomer, and the checkbox
 * calls checkLeaveInitialPrice. unbind, called from the fragment's onDestroyView, nulls every
 * bound field and detaches each listener added here.
 */
package com.tordabex.products.edit.presta;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PelvaVel.MobileAssistant.R;

public class SpecificPriceDialogFragment_ViewBinding implements Unbinder {
  /**
   * A null target marks the binding as already cleared.
   */
  private SpecificPriceDialogFragment target;

  /**
   * These views are kept so that unbind can detach exactly the listeners added to them.
   */
  private View dateFromView;
  private View dateToView;
  private View customerView;
  private TextWatcher customerWatcher;
  private View checkBoxView;

  @UiThread
  public SpecificPriceDialogFragment_ViewBinding(SpecificPriceDialogFragment target,
      View source) {
    this.target = target;

    // A missing id or a view of another type throws here, with the quoted field description in the
    // message.
    target.mProductPrice = Utils.findRequiredViewAsType(source, R.id.productPrice, "field 'mProductPrice'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.dateFrom, "field 'mDateFrom' and method 'clickDateFrom'");
    target.mDateFrom = Utils.castView(view, R.id.dateFrom, "field 'mDateFrom'", EditText.class);
    dateFromView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap opens only one date
    // picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDateFrom();
      }
    });
    view = Utils.findRequiredView(source, R.id.dateTo, "field 'mDateTo' and method 'clickDateTo'");
    target.mDateTo = Utils.castView(view, R.id.dateTo, "field 'mDateTo'", EditText.class);
    dateToView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDateTo();
      }
    });
    target.mSpinnerCurrencies = Utils.findRequiredViewAsType(source, R.id.spinnerCurrncies, "field 'mSpinnerCurrencies'", Spinner.class);
    target.mSpinnerCountries = Utils.findRequiredViewAsType(source, R.id.spinnerCountries, "field 'mSpinnerCountries'", Spinner.class);
    target.mSpinnerGroups = Utils.findRequiredViewAsType(source, R.id.spinnerGroups, "field 'mSpinnerGroups'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.customer, "field 'mCustomer' and method 'changeCustomer'");
    target.mCustomer = Utils.castView(view, R.id.customer, "field 'mCustomer'", AutoCompleteTextView.class);
    customerView = view;
    // Only onTextChanged forwards the change. It also fires for setText calls made in code,
    // including the fragment's own resets of the customer field.
    customerWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeCustomer();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(customerWatcher);
    target.mStartingAt = Utils.findRequiredViewAsType(source, R.id.startingAt, "field 'mStartingAt'", EditText.class);
    target.mDiscount = Utils.findRequiredViewAsType(source, R.id.discount, "field 'mDiscount'", EditText.class);
    target.mDiscountType = Utils.findRequiredViewAsType(source, R.id.discountType, "field 'mDiscountType'", Spinner.class);
    target.mDiscountTax = Utils.findRequiredViewAsType(source, R.id.discountTax, "field 'mDiscountTax'", Spinner.class);
    target.mCustomerContainer = Utils.findRequiredViewAsType(source, R.id.customerContainer, "field 'mCustomerContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.checkBoxLeaveInitialPrice, "field 'mCheckBoxLeaveInitialPrice' and method 'checkLeaveInitialPrice'");
    target.mCheckBoxLeaveInitialPrice = Utils.castView(view, R.id.checkBoxLeaveInitialPrice, "field 'mCheckBoxLeaveInitialPrice'", CheckBox.class);
    checkBoxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.checkLeaveInitialPrice(p0, p1);
      }
    });
    target.containerDiscountTax = Utils.findRequiredView(source, R.id.containerDiscountTax, "field 'containerDiscountTax'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SpecificPriceDialogFragment target = this.target;
    // Calling unbind a second time throws instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProductPrice = null;
    target.mDateFrom = null;
    target.mDateTo = null;
    target.mSpinnerCurrencies = null;
    target.mSpinnerCountries = null;
    target.mSpinnerGroups = null;
    target.mCustomer = null;
    target.mStartingAt = null;
    target.mDiscount = null;
    target.mDiscountType = null;
    target.mDiscountTax = null;
    target.mCustomerContainer = null;
    target.mCheckBoxLeaveInitialPrice = null;
    target.containerDiscountTax = null;

    // Detaching listeners before dropping the references stops the views from calling back into a
    // fragment whose fields are already null.
    dateFromView.setOnClickListener(null);
    dateFromView = null;
    dateToView.setOnClickListener(null);
    dateToView = null;
    ((TextView) customerView).removeTextChangedListener(customerWatcher);
    customerWatcher = null;
    customerView = null;
    ((CompoundButton) checkBoxView).setOnCheckedChangeListener(null);
    checkBoxView = null;
  }
}
