/*
 * Declares what a Presta product edit screen must offer on top of ProductEditView. It covers
 * setters for text fields and dates, list displays for images, priorities, tax rules and specific
 * prices, and switches for combination mode, editability and friendly-URL watching. The interface
 * has no logic of its own, and each implementation decides how these values reach its widgets.
 */
package com.tordabex.products.edit.presta;

import com.tordabex.products.edit.ProductEditView;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.SpecificPrice;

import java.util.List;

public interface SpecificPriceView extends ProductEditView {
    void setAvailabilityDate(long date);
    /**
     * showSpecificPrice takes a single price, while showSpecificPrices takes a whole list;
     * clearSpecificPrices and clearImages empty the matching lists.
     */
    void showSpecificPrice(SpecificPrice specificPrice);
    void selectTaxRule(int position);
    void showImages(List<ImageModel> images);
    void showPriorities(List<String> priorityLabels);
    void showSpecificPrices(List<SpecificPrice> specificPrices);
    void setCombinationMode(boolean withCombinations);
    void showTaxRules(List<ValueText> taxRules);
    void setCombinationSectionVisible(boolean visible);
    void clearSpecificPrices();
    void clearImages();

    void setCombinationChoiceEnabled(boolean enabled);
    void watchFriendlyUrl(boolean watch);

    void setReference(String reference);
    void setEditable(boolean editable);
    void setDescription(String description);
    void setCostPrice(String costPrice);
    void setDescriptionShort(String descriptionShort);
    void setFriendlyUrl(String friendlyUrl);
    void setMetaTitle(String metaTitle);

    void setInStockLabel(String label);

    void setMetaDescription(String metaDescription);

    void clearForm();
    void setMinimumQuantity(String minimumQuantity);

    /**
     * The out-of-stock behaviour is passed as a String here, while selectTaxRule takes an int
     * position.
     */
    void selectOutOfStockBehaviour(String position);

    void setOutOfStockLabel(String label);

    void showManufacturers(String name);
}
