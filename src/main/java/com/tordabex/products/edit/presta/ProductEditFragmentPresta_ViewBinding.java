/*
 * Connects the product edit layout to a ProductEditFragmentPresta. The constructor lets the base
 * binding wire its own views first. It then finds each required view by id, stores most of them in
 * the fragment's fields and attaches listeners that forward checks, text edits, spinner selections
 * and clicks to the fragment's methods. Every view that gets a listener is also kept here, along
 * with its TextWatcher where it has one, so that unbind can detach exactly what was added. The
 * constructor runs once on the UI thread against an inflated layout. unbind may follow only once:
 * it clears the fragment's fields, removes the listeners and finally calls the base unbind.
 */
package com.tordabex.products.edit.presta;

import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.products.edit.MyBaseEditFragment_ViewBinding;

/**
 * Holds the fragment in target from construction until unbind. A null target is how unbind
 * recognises that it has already run.
 */
public class ProductEditFragmentPresta_ViewBinding extends MyBaseEditFragment_ViewBinding {
  private ProductEditFragmentPresta target;

  /**
   * Kept as a plain View only so unbind can reach the switch and clear its checked-change
   * listener.
   */
  private View viewEnableProduct;

  /**
   * The reference view and the exact watcher instance added to it. removeTextChangedListener
   * matches by instance, so the watcher has to be stored to be removed later.
   */
  private View viewReference;

  private TextWatcher viewReferenceTextWatcher;

  private View viewDescription;

  private TextWatcher viewDescriptionTextWatcher;

  private View viewDescriptionShort;

  private TextWatcher viewDescriptionShortTextWatcher;

  /**
   * The two spinner views are stored so unbind can clear their item-selected listeners.
   */
  private View viewTaxClass;

  private View viewImageAdd;

  private View viewMetaTitle;

  private TextWatcher viewMetaTitleTextWatcher;

  private View viewMetaDescription;

  private TextWatcher viewMetaDescriptionTextWatcher;

  private View viewMinimumQuantity;

  private TextWatcher viewMinimumQuantityTextWatcher;

  private View viewLabelInStock;

  private TextWatcher viewLabelInStockTextWatcher;

  private View viewLabelOutOfStock;

  private TextWatcher viewLabelOutOfStockTextWatcher;

  private View viewAvailabilityDate;

  private TextWatcher viewAvailabilityDateTextWatcher;

  /**
   * The out-of-stock behaviour spinner, stored for the same reason.
   */
  private View viewBehaviorWhenOutOfStock;

  private View viewCostPrice;

  private TextWatcher viewCostPriceTextWatcher;

  private View viewBtnOpenCombinations;

  private View viewApplyToAllProducts;

  /**
   * The radio buttons have no fragment field set by this binding, so this reference is the only
   * way unbind can reach them.
   */
  private View viewRadioSimpleProduct;

  private View viewRadioProductWithCombination;

  private View viewAddSpecific;

  /**
   * The product name, quantity, price, ISBN, EAN13-or-JAN and UPC views get watchers but no
   * fragment field from this binding. Their View and TextWatcher pairs exist only for removal in
   * unbind.
   */
  private View viewProductName;

  private TextWatcher viewProductNameTextWatcher;

  private View viewQuantity;

  private TextWatcher viewQuantityTextWatcher;

  private View viewPrice;

  private TextWatcher viewPriceTextWatcher;

  private View viewIsbn;

  private TextWatcher viewIsbnTextWatcher;

  private View viewEan13OrJan;

  private TextWatcher viewEan13OrJanTextWatcher;

  private View viewUpc;

  private TextWatcher viewUpcTextWatcher;

  /**
   * Must run on the main thread, since it touches views and registers listeners. source is the
   * root searched for every id.
   */
  @UiThread
  public ProductEditFragmentPresta_ViewBinding(final ProductEditFragmentPresta target,
      View source) {
    // The base binding binds first, so the fields it owns are set before this class wires the
    // remaining views.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws instead of returning null when the id is absent under source. The
    // quoted text, naming the field and method, goes into that error message.
    view = Utils.findRequiredView(source, R.id.enable_product, "field 'enableProduct' and method 'changeEnableProduct'");
    // castView throws if the view at this id is not a SwitchCompat. In that case construction
    // stops before any listener is attached to this view.
    target.enableProduct = Utils.castView(view, R.id.enable_product, "field 'enableProduct'", SwitchCompat.class);
    viewEnableProduct = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      // Fires on every change of checked state, including changes made by setChecked in code.
      // changeEnableProduct therefore also runs while the fragment fills the form, and it must
      // read the new state from enableProduct because nothing is passed.
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.changeEnableProduct();
      }
    });
    view = Utils.findRequiredView(source, R.id.reference, "field 'mReference' and method 'changeReference'");
    target.mReference = Utils.castView(view, R.id.reference, "field 'mReference'", TextView.class);
    viewReference = view;
    // Only onTextChanged forwards. It fires for typed edits and for setText calls alike, and the
    // view already holds the new text when it runs, so changeReference can read mReference
    // directly.
    viewReferenceTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeReference();
      }

      // Empty because nothing is needed before the change, but TextWatcher requires all three
      // methods.
      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      // Also empty: all work happens in onTextChanged, so nothing runs once the edit settles.
      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewReferenceTextWatcher);
    // The description uses the same pattern: one watcher per field, stored so unbind can remove
    // that same instance.
    view = Utils.findRequiredView(source, R.id.description, "field 'mDescription' and method 'changeDescription'");
    target.mDescription = Utils.castView(view, R.id.description, "field 'mDescription'", TextView.class);
    viewDescription = view;
    viewDescriptionTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeDescription();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewDescriptionTextWatcher);
    // The short description has its own watcher and its own stored reference, separate from the
    // full description's.
    view = Utils.findRequiredView(source, R.id.description_short, "field 'mDescriptionShort' and method 'changeDescriptionShort'");
    target.mDescriptionShort = Utils.castView(view, R.id.description_short, "field 'mDescriptionShort'", TextView.class);
    viewDescriptionShort = view;
    viewDescriptionShortTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeDescriptionShort();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewDescriptionShortTextWatcher);
    // The tax class spinner forwards selections to chageLanguageSpinnerSelectedItem under that
    // name. The position and id are dropped, so the fragment has to read the choice from
    // mTaxClassesSpinner.
    view = Utils.findRequiredView(source, R.id.tax_class, "field 'mTaxClassesSpinner' and method 'chageLanguageSpinnerSelectedItem'");
    target.mTaxClassesSpinner = Utils.castView(view, R.id.tax_class, "field 'mTaxClassesSpinner'", Spinner.class);
    viewTaxClass = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // A Spinner can report a selection after its first layout and on setSelection calls, so this
      // may run without any user action.
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.chageLanguageSpinnerSelectedItem();
      }

      // A cleared selection is ignored. The fragment is told only about actual selections.
      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    // Bound with no listener, so no view reference is kept here and unbind only nulls the fragment
    // field.
    target.mImagesList = Utils.findRequiredViewAsType(source, R.id.images_list, "field 'mImagesList'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.imageAdd, "field 'mAddImage' and method 'clickAddImage'");
    target.mAddImage = Utils.castView(view, R.id.imageAdd, "field 'mAddImage'", ImageButton.class);
    viewImageAdd = view;
    // DebouncingOnClickListener drops further clicks, on this or any other debounced view, until a
    // re-enable step posted to the main thread runs. A fast double tap therefore calls
    // clickAddImage once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAddImage();
      }
    });
    // The meta title and meta description follow the text-watcher pattern. Each change calls its
    // own fragment method.
    view = Utils.findRequiredView(source, R.id.metaTitle, "field 'mMetaTitle' and method 'changeMetaTitle'");
    target.mMetaTitle = Utils.castView(view, R.id.metaTitle, "field 'mMetaTitle'", TextView.class);
    viewMetaTitle = view;
    viewMetaTitleTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeMetaTitle();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewMetaTitleTextWatcher);
    view = Utils.findRequiredView(source, R.id.metaDescription, "field 'mMetaDescription' and method 'changeMetaDescription'");
    target.mMetaDescription = Utils.castView(view, R.id.metaDescription, "field 'mMetaDescription'", TextView.class);
    viewMetaDescription = view;
    viewMetaDescriptionTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeMetaDescription();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewMetaDescriptionTextWatcher);
    // The friendly URL field is only bound, with no watcher. Edits to it notify the fragment of
    // nothing.
    target.mFriendlyURL = Utils.findRequiredViewAsType(source, R.id.friendlyURL, "field 'mFriendlyURL'", EditText.class);
    // Cast to EditText for the field but watched through a TextView cast. This works because
    // EditText extends TextView.
    view = Utils.findRequiredView(source, R.id.minimumQuantity, "field 'minimumQuantity' and method 'changeMinimum_quantity'");
    target.minimumQuantity = Utils.castView(view, R.id.minimumQuantity, "field 'minimumQuantity'", EditText.class);
    viewMinimumQuantity = view;
    viewMinimumQuantityTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeMinimum_quantity();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewMinimumQuantityTextWatcher);
    // The in-stock and out-of-stock labels are EditText fields, each watched separately. A change
    // to one does not call the other's method.
    view = Utils.findRequiredView(source, R.id.labelInStock, "field 'labelInStock' and method 'changeLabelInstock'");
    target.labelInStock = Utils.castView(view, R.id.labelInStock, "field 'labelInStock'", EditText.class);
    viewLabelInStock = view;
    viewLabelInStockTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeLabelInstock();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewLabelInStockTextWatcher);
    view = Utils.findRequiredView(source, R.id.labelOutOfStock, "field 'labelOutOfStock' and method 'changeLabelOutOfStock'");
    target.labelOutOfStock = Utils.castView(view, R.id.labelOutOfStock, "field 'labelOutOfStock'", EditText.class);
    viewLabelOutOfStock = view;
    viewLabelOutOfStockTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeLabelOutOfStock();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewLabelOutOfStockTextWatcher);
    // This one view carries a click listener and a text watcher, so the description lists three
    // methods.
    view = Utils.findRequiredView(source, R.id.availabilityDate, "field 'availabilityDate', method 'clickAvailiabilityDate', method 'changeAvailiabilityDate', and method 'changeAvailabilityDate'");
    target.availabilityDate = Utils.castView(view, R.id.availabilityDate, "field 'availabilityDate'", EditText.class);
    viewAvailabilityDate = view;
    // A tap calls clickAvailiabilityDate. A value later written into the field reaches the
    // fragment through the watcher below, not through this click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAvailiabilityDate();
      }
    });
    viewAvailabilityDateTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // On every text change changeAvailiabilityDate runs before changeAvailabilityDate. Both
        // take no arguments and must read availabilityDate themselves.
        target.changeAvailiabilityDate();
        target.changeAvailabilityDate();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewAvailabilityDateTextWatcher);
    // The out-of-stock behaviour spinner calls selectBehaviour with no arguments, so the fragment
    // reads the chosen item from behaviorWhenOutOfStock.
    view = Utils.findRequiredView(source, R.id.behaviorWhenOutOfStock, "field 'behaviorWhenOutOfStock' and method 'selectBehaviour'");
    target.behaviorWhenOutOfStock = Utils.castView(view, R.id.behaviorWhenOutOfStock, "field 'behaviorWhenOutOfStock'", Spinner.class);
    viewBehaviorWhenOutOfStock = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.selectBehaviour();
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    // The cost price is bound as a TextView rather than an EditText, and its watcher calls
    // changeCostPrice on each change.
    view = Utils.findRequiredView(source, R.id.costPrice, "field 'costPrice' and method 'changeCostPrice'");
    target.costPrice = Utils.castView(view, R.id.costPrice, "field 'costPrice'", TextView.class);
    viewCostPrice = view;
    viewCostPriceTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeCostPrice();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewCostPriceTextWatcher);
    // The manufacturer spinner and priority container get no listener here. Any handling of them
    // has to be set up by the fragment.
    target.manufacturerSpinner = Utils.findRequiredViewAsType(source, R.id.manufacturer, "field 'manufacturerSpinner'", Spinner.class);
    target.mPriorityContainer = Utils.findRequiredViewAsType(source, R.id.priorityContainer, "field 'mPriorityContainer'", LinearLayout.class);
    // The combinations button goes through the shared debounce, so repeated taps within the same
    // window call openCombinations once.
    view = Utils.findRequiredView(source, R.id.btnOpenCombinations, "field 'btnOpenCombinations' and method 'openCombinations'");
    target.btnOpenCombinations = Utils.castView(view, R.id.btnOpenCombinations, "field 'btnOpenCombinations'", Button.class);
    viewBtnOpenCombinations = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openCombinations();
      }
    });
    // The id and field keep the spelling appllyToAllProducts, which must match the layout and the
    // fragment field exactly.
    view = Utils.findRequiredView(source, R.id.appllyToAllProducts, "field 'appllyToAllProducts' and method 'changeApplyToAllProducts'");
    target.appllyToAllProducts = Utils.castView(view, R.id.appllyToAllProducts, "field 'appllyToAllProducts'", CheckBox.class);
    viewApplyToAllProducts = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // Runs on each check or uncheck, including one made in code. The new state has to be read
        // from appllyToAllProducts.
        target.changeApplyToAllProducts();
      }
    });
    // The specific price container is a LinearLayout with no listener, bound for the fragment's
    // own use.
    target.mSpecificPriceContainer = Utils.findRequiredViewAsType(source, R.id.specificPriceContainer, "field 'mSpecificPriceContainer'", LinearLayout.class);
    // Bound as a plain View with no cast, so any widget type at this id is accepted.
    target.mCombinationCollapseContainer = Utils.findRequiredView(source, R.id.combinationCollapseContainer, "field 'mCombinationCollapseContainer'");
    // The two radio buttons get a click listener but no field. Their description strings name only
    // the method.
    view = Utils.findRequiredView(source, R.id.radioSimpleProduct, "method 'onRadioButtonClicked'");
    viewRadioSimpleProduct = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to RadioButton and throws if it is another type. Both
        // radios call onRadioButtonClicked, which tells them apart by the button it receives; a
        // click on an already checked radio still calls it.
        target.onRadioButtonClicked(Utils.castParam(p0, "doClick", 0, "onRadioButtonClicked", 0, RadioButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.radioProductWithCombination, "method 'onRadioButtonClicked'");
    viewRadioProductWithCombination = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRadioButtonClicked(Utils.castParam(p0, "doClick", 0, "onRadioButtonClicked", 0, RadioButton.class));
      }
    });
    // addSpecific gets only a debounced click listener, with no field in the fragment.
    view = Utils.findRequiredView(source, R.id.addSpecific, "method 'clickAddSpecific'");
    viewAddSpecific = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAddSpecific();
      }
    });
    // From here on, the six watched fields get no fragment field from this binding. Each watcher
    // calls a no-argument method, so the text has to come from the view itself.
    view = Utils.findRequiredView(source, R.id.productName, "method 'changeName'");
    viewProductName = view;
    viewProductNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeName();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewProductNameTextWatcher);
    // The quantity watcher calls changeQuantity on every keystroke, so partial input such as an
    // empty string reaches the fragment too.
    view = Utils.findRequiredView(source, R.id.quantity, "method 'changeQuantity'");
    viewQuantity = view;
    viewQuantityTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeQuantity();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewQuantityTextWatcher);
    // The price watcher fires per edit like the others, with intermediate values passed along as
    // they are typed.
    view = Utils.findRequiredView(source, R.id.price, "method 'changePrice'");
    viewPrice = view;
    viewPriceTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changePrice();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewPriceTextWatcher);
    // The ISBN, EAN13-or-JAN and UPC fields each have their own watcher and method.
    view = Utils.findRequiredView(source, R.id.isbn, "method 'changeIsbn'");
    viewIsbn = view;
    viewIsbnTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeIsbn();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewIsbnTextWatcher);
    // Calls changeEan13OrJan for every text change in this field.
    view = Utils.findRequiredView(source, R.id.ean13_or_jan, "method 'changeEan13OrJan'");
    viewEan13OrJan = view;
    viewEan13OrJanTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeEan13OrJan();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewEan13OrJanTextWatcher);
    // The last binding. Any throw earlier in the constructor leaves this and every later listener
    // unattached.
    view = Utils.findRequiredView(source, R.id.upc, "method 'changeUpc'");
    viewUpc = view;
    viewUpcTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.changeUpc();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewUpcTextWatcher);
  }

  /**
   * Reverses the constructor so that this binding no longer holds the fragment, the views or the
   * listeners.
   */
  @Override
  public void unbind() {
    // The fragment is copied to a local first so it can still be used after the field is cleared.
    ProductEditFragmentPresta target = this.target;
    // A second call finds target null and throws, so each binding must be unbound exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fragment fields are nulled before the listeners are removed. Fragment code running after
    // unbind must expect these views to be null.
    target.enableProduct = null;
    target.mReference = null;
    target.mDescription = null;
    target.mDescriptionShort = null;
    target.mTaxClassesSpinner = null;
    target.mImagesList = null;
    target.mAddImage = null;
    target.mMetaTitle = null;
    target.mMetaDescription = null;
    target.mFriendlyURL = null;
    target.minimumQuantity = null;
    target.labelInStock = null;
    target.labelOutOfStock = null;
    target.availabilityDate = null;
    target.behaviorWhenOutOfStock = null;
    target.costPrice = null;
    target.manufacturerSpinner = null;
    target.mPriorityContainer = null;
    target.btnOpenCombinations = null;
    target.appllyToAllProducts = null;
    target.mSpecificPriceContainer = null;
    target.mCombinationCollapseContainer = null;

    ((CompoundButton) viewEnableProduct).setOnCheckedChangeListener(null);
    // Passing null to setOnCheckedChangeListener is how the switch's forwarding listener is
    // dropped.
    viewEnableProduct = null;
    ((TextView) viewReference).removeTextChangedListener(viewReferenceTextWatcher);
    // The watcher reference is dropped only after removal. Clearing it first would pass null to
    // removeTextChangedListener and leave the original watcher attached.
    viewReferenceTextWatcher = null;
    viewReference = null;
    ((TextView) viewDescription).removeTextChangedListener(viewDescriptionTextWatcher);
    viewDescriptionTextWatcher = null;
    viewDescription = null;
    ((TextView) viewDescriptionShort).removeTextChangedListener(viewDescriptionShortTextWatcher);
    viewDescriptionShortTextWatcher = null;
    viewDescriptionShort = null;
    ((AdapterView<?>) viewTaxClass).setOnItemSelectedListener(null);
    // Setting a null item-selected listener stops the tax class spinner from calling the fragment.
    viewTaxClass = null;
    // Clearing the click listener leaves the view clickable, but taps no longer reach
    // clickAddImage.
    viewImageAdd.setOnClickListener(null);
    viewImageAdd = null;
    ((TextView) viewMetaTitle).removeTextChangedListener(viewMetaTitleTextWatcher);
    viewMetaTitleTextWatcher = null;
    viewMetaTitle = null;
    ((TextView) viewMetaDescription).removeTextChangedListener(viewMetaDescriptionTextWatcher);
    viewMetaDescriptionTextWatcher = null;
    viewMetaDescription = null;
    ((TextView) viewMinimumQuantity).removeTextChangedListener(viewMinimumQuantityTextWatcher);
    viewMinimumQuantityTextWatcher = null;
    viewMinimumQuantity = null;
    ((TextView) viewLabelInStock).removeTextChangedListener(viewLabelInStockTextWatcher);
    viewLabelInStockTextWatcher = null;
    viewLabelInStock = null;
    ((TextView) viewLabelOutOfStock).removeTextChangedListener(viewLabelOutOfStockTextWatcher);
    viewLabelOutOfStockTextWatcher = null;
    viewLabelOutOfStock = null;
    // The availability date view had two listeners, so both the click listener and the watcher are
    // removed.
    viewAvailabilityDate.setOnClickListener(null);
    ((TextView) viewAvailabilityDate).removeTextChangedListener(viewAvailabilityDateTextWatcher);
    viewAvailabilityDateTextWatcher = null;
    viewAvailabilityDate = null;
    ((AdapterView<?>) viewBehaviorWhenOutOfStock).setOnItemSelectedListener(null);
    // The behaviour spinner's selection listener was cleared just before its reference is dropped.
    viewBehaviorWhenOutOfStock = null;
    ((TextView) viewCostPrice).removeTextChangedListener(viewCostPriceTextWatcher);
    viewCostPriceTextWatcher = null;
    viewCostPrice = null;
    // The debounced button listeners are removed by setting null, in the same way for each
    // clickable view below.
    viewBtnOpenCombinations.setOnClickListener(null);
    viewBtnOpenCombinations = null;
    ((CompoundButton) viewApplyToAllProducts).setOnCheckedChangeListener(null);
    viewApplyToAllProducts = null;
    // The radios are reachable only through these stored references, so they are cleared here
    // before being dropped.
    viewRadioSimpleProduct.setOnClickListener(null);
    viewRadioSimpleProduct = null;
    viewRadioProductWithCombination.setOnClickListener(null);
    viewRadioProductWithCombination = null;
    viewAddSpecific.setOnClickListener(null);
    viewAddSpecific = null;
    ((TextView) viewProductName).removeTextChangedListener(viewProductNameTextWatcher);
    viewProductNameTextWatcher = null;
    viewProductName = null;
    ((TextView) viewQuantity).removeTextChangedListener(viewQuantityTextWatcher);
    viewQuantityTextWatcher = null;
    viewQuantity = null;
    ((TextView) viewPrice).removeTextChangedListener(viewPriceTextWatcher);
    viewPriceTextWatcher = null;
    viewPrice = null;
    ((TextView) viewIsbn).removeTextChangedListener(viewIsbnTextWatcher);
    viewIsbnTextWatcher = null;
    viewIsbn = null;
    ((TextView) viewEan13OrJan).removeTextChangedListener(viewEan13OrJanTextWatcher);
    viewEan13OrJanTextWatcher = null;
    viewEan13OrJan = null;
    ((TextView) viewUpc).removeTextChangedListener(viewUpcTextWatcher);
    viewUpcTextWatcher = null;
    viewUpc = null;

    // The base unbind runs last, after this class has cleared its own fields and listeners,
    // mirroring the constructor where the base bound first.
    super.unbind();
  }
}
