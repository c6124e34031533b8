/*
 * Uses ButterKnife's Utils to look up each required view of the edit fragment's layout by id and
 * assign it to the matching fragment field, and wires the three scan buttons to the fragment's
 * scan methods through DebouncingOnClickListener. The constructor must run before the fragment
 * uses those fields. unbind sets every field to null and removes the button listeners so nothing
 * holds the views; calling it a second time throws IllegalStateException. A missing view fails at
 * lookup, and the given description names the field or method that needed it.
 */
package com.tordabex.products.edit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.views.CollapseContainer;

public class MyBaseEditFragment_ViewBinding implements Unbinder {
  /**
   * Non-null between construction and unbind; unbind uses it to detect a second call.
   */
  private MyBaseEditFragment target;

  /**
   * Scan buttons kept only so unbind can remove their listeners.
   */
  private View scanIsbnButton;
  private View scanEan13OrJanButton;
  private View scanUpcButton;
  @UiThread
  public MyBaseEditFragment_ViewBinding(final MyBaseEditFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType also checks the view's type; the description string names the field
    // in the error if the view is missing or of another type.
    target.mEnableProduct = Utils.findRequiredViewAsType(source, R.id.enable_product, "field 'mEnableProduct'", SwitchCompat.class);
    target.mProductName = Utils.findRequiredViewAsType(source, R.id.productName, "field 'mProductName'", TextView.class);
    target.mIsbn = Utils.findRequiredViewAsType(source, R.id.isbn, "field 'mIsbn'", TextView.class);
    target.mEan13OrJan = Utils.findRequiredViewAsType(source, R.id.ean13_or_jan, "field 'mEan13OrJan'", TextView.class);
    target.mUpc = Utils.findRequiredViewAsType(source, R.id.upc, "field 'mUpc'", TextView.class);
    target.mQuantity = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'mQuantity'", TextView.class);
    target.mPrice = Utils.findRequiredViewAsType(source, R.id.price, "field 'mPrice'", TextView.class);
    target.mLanguagesSpinner = Utils.findRequiredViewAsType(source, R.id.languages_spinner, "field 'mLanguagesSpinner'", Spinner.class);
    // Bound as a plain View, so any view type with this id is accepted.
    target.mAddImageProgressBar = Utils.findRequiredView(source, R.id.imageProgress, "field 'mAddImageProgressBar'");
    target.mImagesList = Utils.findRequiredViewAsType(source, R.id.images_list, "field 'mImagesList'", LinearLayout.class);
    target.mProductQuantityContainer = Utils.findRequiredViewAsType(source, R.id.productQuantityContainer, "field 'mProductQuantityContainer'", CollapseContainer.class);
    target.mProductQuantityRow = Utils.findRequiredViewAsType(source, R.id.productQuantityRow, "field 'mProductQuantityRow'", TableRow.class);
    target.mMinimumQuantityRow = Utils.findRequiredViewAsType(source, R.id.minimumQuantityRow, "field 'mMinimumQuantityRow'", TableRow.class);
    target.mAvailabilityDateRow = Utils.findRequiredViewAsType(source, R.id.availabilityDateRow, "field 'mAvailabilityDateRow'", TableRow.class);
    target.mBehaviorWhenOutOfStockRaw = Utils.findRequiredViewAsType(source, R.id.behaviorWhenOutOfStockRaw, "field 'mBehaviorWhenOutOfStockRaw'", TableRow.class);
    View view;
    view = Utils.findRequiredView(source, R.id.scan_isbn, "method 'scanIsbn'");
    scanIsbnButton = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap starts one scan, not
    // two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.scanIsbn();
      }
    });
    view = Utils.findRequiredView(source, R.id.scan_ean13_or_jan, "method 'scanEan13OrJan'");
    scanEan13OrJanButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.scanEan13OrJan();
      }
    });
    view = Utils.findRequiredView(source, R.id.scan_upc, "method 'scanUpc'");
    scanUpcButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.scanUpc();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MyBaseEditFragment target = this.target;
    // Guards against a second unbind after the fields are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a call that fails partway still counts as unbound.
    this.target = null;

    target.mEnableProduct = null;
    target.mProductName = null;
    target.mIsbn = null;
    target.mEan13OrJan = null;
    target.mUpc = null;
    target.mQuantity = null;
    target.mPrice = null;
    target.mLanguagesSpinner = null;
    target.mAddImageProgressBar = null;
    target.mImagesList = null;
    target.mProductQuantityContainer = null;
    target.mProductQuantityRow = null;
    target.mMinimumQuantityRow = null;
    target.mAvailabilityDateRow = null;
    target.mBehaviorWhenOutOfStockRaw = null;

    // Removing the listeners drops their references to the fragment before the buttons themselves
    // are released.
    scanIsbnButton.setOnClickListener(null);
    scanIsbnButton = null;
    scanEan13OrJanButton.setOnClickListener(null);
    scanEan13OrJanButton = null;
    scanUpcButton.setOnClickListener(null);
    scanUpcButton = null;
  }
}
