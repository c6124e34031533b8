/*
 * Holds the editing logic for one combination behind the CombinationEditView interface.
 * populateView copies the combination's properties into the form and attaches the watchers. save
 * reads the form back, checks quantities and decimals, writes the values into the same Combination
 * object and asks the view to pass it on. Image selection works on combination.getImages() by id,
 * and setDefaultCombination updates the default flag on every combination the data source holds.
 * setImages must come before populateView and toggleImage, and setDataSource before
 * setDefaultCombination.
 */
package com.tordabex.products.edit.combinations;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.products.edit.combination.model.Combination;
import com.tordabex.products.edit.combination.model.CombinationImage;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.combination.ui.CombinationPresenter;
import com.tordabex.ui.detail.BaseDetailLoader;
import com.tordabex.ui.detail.DetailView;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.StringUtils;

import java.util.List;

public class CombinationEditPresenter extends BaseDetailLoader {

    /**
     * The same object as the view given to the base class, cast once so the combination-specific
     * methods can be reached.
     */
    private CombinationEditView combinationEditView;
    private Combination combination;
    /**
     * List-level presenter whose combinations and list view are updated by setDefaultCombination.
     */
    private CombinationPresenter dataSource;
    private List<ImageModel> images;

    public CombinationEditPresenter(DetailView view) {
        super(view);
        combinationEditView = (CombinationEditView) view;
    }

    public void setCombination(Combination combination) {
        this.combination = combination;
    }

    @Override
    public void load() {
        combinationEditView.setTitle(" ");
        combinationEditView.setAvailabilityDate(" ");
        combinationEditView.setDefaultChecked(false);
        combinationEditView.setMinimumQuantity(" ");
        combinationEditView.setReference(" ");
        combinationEditView.setImpactOnPrice(" ");
        combinationEditView.setImpactOnPricePerUnit(" ");
        combinationEditView.setQuantity(" ");
        combinationEditView.setEan13(" ");
        combinationEditView.setIsbn(" ");
        combinationEditView.setUpc(" ");
        combinationEditView.setCostPrice(" ");
    }

    @Override
    public void refresh() {
        load();
        populateView();
    }

    public void save() {
        int quantity;
        long availabiliyDate;
        int minimalQuantity;
        try {
            // Null or empty text counts as 0. Text that is not an integer, including a lone space,
            // throws NumberFormatException, which shows the quantity error and saves nothing.
            quantity = (combinationEditView.getQuantity() != null && !combinationEditView.getQuantity().isEmpty()) ? Integer.parseInt(combinationEditView.getQuantity()) : 0;
            // An empty date is stored as 0; otherwise DateUtils.parseDate converts the text.
            availabiliyDate = (combinationEditView.getAvailabilityDate() != null && !combinationEditView.getAvailabilityDate().equals("")) ? DateUtils.parseDate(combinationEditView.getAvailabilityDate()) : 0;
            minimalQuantity = (combinationEditView.getMinimumQuantity() != null && !combinationEditView.getMinimumQuantity().isEmpty()) ? Integer.parseInt(combinationEditView.getMinimumQuantity()) : 0;
        } catch (NumberFormatException e) {
            combinationEditView.setQuantityError(true);
            return;
        }
        // Empty text fields default to an empty string and empty decimal fields to "0". Decimals
        // stay strings and are not parsed here.
        String reference = (combinationEditView.getReference() != null && !combinationEditView.getReference().isEmpty()) ? combinationEditView.getReference() : "";
        String impactOnPrice = (combinationEditView.getImpactOnPrice() != null && !combinationEditView.getImpactOnPrice().isEmpty()) ? combinationEditView.getImpactOnPrice() :  "0";
        String impactOnPricePerUnit = (combinationEditView.getImpactOnPricePerUnit() != null && !combinationEditView.getImpactOnPricePerUnit().isEmpty()) ? combinationEditView.getImpactOnPricePerUnit() : "0";
        // ISBN is kept only when compareVersions ranks the connection version at 1.7 or above. On
        // older versions it is saved as an empty string.
        String isbn = (StringUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getVersion(), "1.7") >= 0
                && combinationEditView.getIsbn() != null) ? combinationEditView.getIsbn() : "";
        String ean13Jan = (combinationEditView.getEan13() != null && !combinationEditView.getEan13().isEmpty()) ? combinationEditView.getEan13() : "";
        String upc = (combinationEditView.getUpc() != null && !combinationEditView.getUpc().isEmpty()) ? combinationEditView.getUpc() : "";
        String costPrice = (combinationEditView.getCostPrice() != null && !combinationEditView.getCostPrice().isEmpty()) ? combinationEditView.getCostPrice() : "0";
        String impactOnWeight = (combinationEditView.getImpactOnWeight() != null && !combinationEditView.getImpactOnWeight().isEmpty()) ? combinationEditView.getImpactOnWeight() : "0";

        // A minimum above the stock quantity is refused. Quantity 5 with minimum 10 shows the
        // error, while 10 with minimum 5 passes.
        if (minimalQuantity > quantity) {
            combinationEditView.setQuantityError(true);
        } else {
            // Decimal text starting with a dot, such as .5, or a cost price of 0. stops the save
            // with a snackbar, matching what DecimalTextWatcher flags while typing.
            if (costPrice.startsWith(".") || costPrice.equals("0.") ||
                    impactOnPrice.startsWith(".") || impactOnPrice.equals(".") ||
                    impactOnPricePerUnit.startsWith(".") || impactOnPrice.equals(".") ||
                    impactOnWeight.startsWith(".") || impactOnWeight.equals(".")) {
                combinationEditView.showSnackbar(combinationEditView.getActivity().getString(R.string.msg_error_decimal_input));
            } else {
                combination.setQuantity(quantity);
                // The minimum quantity is stored as the String form of the parsed int.
                combination.setMinimalQuantity(String.valueOf(minimalQuantity));
                combination.setAvailableDate(availabiliyDate);
                combination.setReference(reference);
                combination.setCostPrice(costPrice);
                combination.setImpactOnPrice(impactOnPrice);
                combination.setImpactOnPricePerUnit(impactOnPricePerUnit);
                combination.setIsbn(isbn);
                combination.setEan13(ean13Jan);
                combination.setUpc(upc);
                combination.setImpactOnWeight(impactOnWeight);
                // setChanged marks the combination as edited. saveCombination passes it on, and
                // Apply stays disabled until the next edit.
                combination.setChanged(true);
                combinationEditView.saveCombination();
                combinationEditView.setApplyEnabled(false);

                // In two-pane mode the screen stays open after saving.
                if (!MainApp.getInstance().isTwoPane())
                    combinationEditView.goBack();
            }
        }
    }

    /**
     * Shows the spinner, with the form and empty view hidden, while filling. A null combination
     * ends with the empty view instead of the form.
     */
    public void populateView() {
        combinationEditView.setEmptyViewVisible(false);
        combinationEditView.setMainContainerVisible(false);
        combinationEditView.setProgressVisible(true);

        if (combination == null) {
            combinationEditView.setProgressVisible(false);
            combinationEditView.setEmptyViewVisible(true);
            return;
        }

        combinationEditView.setTitle(combination.getName());
        combinationEditView.setAvailabilityDate(DateUtils.formatDate(combination.getAvailableDate()));
        combinationEditView.setDefaultChecked(combination.isDefault());
        combinationEditView.setMinimumQuantity(String.valueOf(combination.getMinimalQuantity()));
        combinationEditView.setReference(combination.getReference());
        combinationEditView.setCostPrice(combination.getCostPrice());
        combinationEditView.setImpactOnPrice(combination.getImpactOnPrice());
        combinationEditView.setImpactOnPricePerUnit(combination.getImpactOnPricePerUnit());
        combinationEditView.setQuantity(String.valueOf(combination.getQuantity()));
        combinationEditView.setEan13(combination.getEan13());
        // ISBN is filled only for versions at 1.7 or above, which matches the field's visibility
        // in the fragment.
        if (StringUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getVersion(), "1.7") >= 0
                && combinationEditView.getIsbn() != null) {
            combinationEditView.setIsbn(combination.getIsbn());
        }
        combinationEditView.setUpc(combination.getUpc());
        combinationEditView.setImpactOnWeight(combination.getImpactOnWeight());

        combinationEditView.setMainContainerVisible(true);
        combinationEditView.setProgressVisible(false);

        // The watchers attach after the fields are filled, so the initial setText calls on first
        // display do not enable Apply.
        combinationEditView.addWatchers();

        // images must already be set through setImages. An empty list shows the no-images
        // placeholder.
        if (images.size() == 0) {
            combinationEditView.setNoImagesVisible(true);
        } else {
            combinationEditView.setNoImagesVisible(false);
        }
    }

    /**
     * Makes this combination the only default, or clears it if it already was the default. With A
     * as default, editing B gives B 1 and A 0, while editing A gives every combination 0. Matching
     * is by getId.
     */
    public void setDefaultCombination() {
        for (Combination combinationItem : dataSource.getCombinations()) {
            if (combinationItem.getId() == combination.getId() && !combinationItem.isDefault()) {
                combinationItem.setDefaultOn(1);
            } else  {
                combinationItem.setDefaultOn(0);
            }

        }
        // Redraws the list screen so it shows the new default. The combination is then marked
        // changed and Apply enabled, but nothing is saved yet.
        dataSource.getCombinationsView().getAdapter().notifyDataSetChanged();
        combination.setChanged(true);
        combinationEditView.setApplyEnabled(true);

    }

    /**
     * Every text watcher calls this on a change.
     */
    public void onInputChanged() {
        combinationEditView.setApplyEnabled(true);
    }

    public void setImages(List<ImageModel> images) {
        this.images = images;
    }
    public void setDataSource(CombinationPresenter repository) {
        this.dataSource = repository;
    }

    /**
     * Toggles whether the image at this adapter position belongs to the combination, matching
     * CombinationImage ids against ImageModel image ids.
     */
    public void toggleImage(int position) {
        ImageModel image = images.get(position);
        if (isImageSelected(image)) {
            // Remove the image from selected
            for (CombinationImage combinationImage : combination.getImages()) {
                // Only the first matching entry is removed. The break also ends the for-each right
                // after remove, so iteration does not continue over the changed list.
                if (combinationImage.getId().equals(image.getImageId())) {
                    combination.getImages().remove(combinationImage);
                    break;
                }
            }
        } else {
            // Add the image as selected
            combination.getImages().add(new CombinationImage(image.getImageId()));
        }
        // Redraws the item so its selected icon follows the change, and enables Apply.
        combinationEditView.notifyImageChanged(position);
        combinationEditView.setApplyEnabled(true);
    }

    /**
     * A linear scan by id. The adapter calls it for each bound item to show or hide the selected
     * icon.
     */
    public boolean isImageSelected(ImageModel image) {
        // Check if it is already selected
        for (CombinationImage i : combination.getImages()) {
            if (i.getId().equals(image.getImageId())) {
                return true;
            }
        }
        return false;
    }
}
