/*
 * Defines what CombinationEditPresenter needs from its screen: visibility switches and a string
 * getter and setter for each form field. It also covers the error and Apply toggles, navigation
 * back, and callbacks that save the combination and redraw one image. CombinationEditFragment
 * implements it.
 */
package com.tordabex.products.edit.combinations;

import android.app.Activity;

import com.tordabex.ui.detail.DetailView;

public interface CombinationEditView extends DetailView {

    void setProgressVisible(boolean show);

    void setEmptyViewVisible(boolean show);

    void setMainContainerVisible(boolean show);

    void setTitle(String title);

    void setAvailabilityDate(String date);

    String getAvailabilityDate();

    void setDefaultChecked(boolean checked);

    String getMinimumQuantity();

    void setMinimumQuantity(String value);

    String getImpactOnPricePerUnit();

    void setImpactOnPricePerUnit(String value);

    String getQuantity();

    void setQuantity(String value);

    String getImpactOnPrice();

    void setImpactOnPrice(String value);

    String getImpactOnWeight();

    void setImpactOnWeight(String value);

    String getCostPrice();

    void setCostPrice(String value);

    String getReference();

    void setReference(String value);

    String getEan13();

    void setEan13(String value);

    String getUpc();

    void setUpc(String value);

    String getIsbn();

    void setIsbn(String value);

    void goBack();

    void setApplyEnabled(boolean enabled);

    /**
     * Passes the combination, already updated by save, on to the list-level presenter.
     */
    void saveCombination();

    void notifyImageChanged(int position);

    Activity getActivity();

    void setQuantityError(boolean show);

    /**
     * Attaches input watchers; populateView calls it once the fields are filled.
     */
    void addWatchers();

    void setNoImagesVisible(boolean show);
}
