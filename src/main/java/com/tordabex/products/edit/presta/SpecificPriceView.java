package com.tordabex.products.edit.presta;

import com.tordabex.products.edit.ProductEditView;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.SpecificPrice;

import java.util.List;

/**
 * Screen contract for listing, showing and editing specific prices, on top of ProductEditView.
 */
public interface SpecificPriceView extends ProductEditView {
    void setProductId(long productId);
    void showSpecificPrice(SpecificPrice specificPrice);
    void setTabPosition(int position);
    void showImages(List<ImageModel> images);
    void showCategories(List<String> category);
    void showSpecificPrices(List<SpecificPrice> specificPrices);
    void setCombinationMode(boolean withCombinations);
    void showValueTexts(List<ValueText> valueTexts);
    void setSaveEnabled(boolean enabled);
    void clearSpecificPrices();
    void clearImages();

    void setRefreshing(boolean refreshing);
    void setEmptyVisible(boolean visible);

    void showTitle(String title);
    void setEditable(boolean editable);
    void showMessage(String message);
    void showError(String error);
    void showWarning(String message);
    void showInfo(String message);
    void showSuccess(String message);

    void showSubtitle(String shopName);

    void showHint(String shopName);

    /**
     * clearForm resets the form. The show methods after it take ready display strings, not ids.
     */
    void clearForm();
    void showCurrency(String currency);

    void showCountry(String country);

    void showGroup(String group);

    void showCustomer(String customer);
}
