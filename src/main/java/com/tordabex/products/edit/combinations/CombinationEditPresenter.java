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

/**
 * Moves data between a Combination and the edit form. The Combination is modified only in save and
 * in the default and image toggles.
 */
public class CombinationEditPresenter extends BaseDetailLoader {

    private CombinationEditView view6;
    private Combination combination;
    private CombinationPresenter dataSource;
    private List<ImageModel> images;

    public CombinationEditPresenter(DetailView view) {
        super(view);
        view6 = (CombinationEditView) view;
    }

    public void setCombination(Combination combination) {
        this.combination = combination;
    }

    @Override
    public void load() {
        // Blanks every field with a single space. refresh follows this with populateView.
        view6.setTitle(" ");
        view6.setAvailabilityDate(" ");
        view6.setDefaultChecked(false);
        view6.setMinimumQuantity(" ");
        view6.setReference(" ");
        view6.setImpactOnPrice(" ");
        view6.setImpactOnPricePerUnit(" ");
        view6.setQuantity(" ");
        view6.setEan13(" ");
        view6.setIsbn(" ");
        view6.setUpc(" ");
        view6.setCostPrice(" ");
    }

    @Override
    public void refresh() {
        load();
        populateView();
    }

    public void save() {
        // Empty text counts as 0. Integer.parseInt throws NumberFormatException on anything else
        // that is not an int, for example " " or "99999999999".
        int quantity;
        long availabiliyDate;
        int minimalQuantity;
        try {
            quantity = (view6.getQuantity() != null && !view6.getQuantity().isEmpty()) ? Integer.parseInt(view6.getQuantity()) : 0;
            // Empty text stores 0 instead of a date.
            availabiliyDate = (view6.getAvailabilityDate() != null && !view6.getAvailabilityDate().equals("")) ? DateUtils.parseDate(view6.getAvailabilityDate()) : 0;
            minimalQuantity = (view6.getMinimumQuantity() != null && !view6.getMinimumQuantity().isEmpty()) ? Integer.parseInt(view6.getMinimumQuantity()) : 0;
        } catch (NumberFormatException e) {
            view6.setQuantityError(true);
            return;
        }
        String reference = (view6.getReference() != null && !view6.getReference().isEmpty()) ? view6.getReference() : "";
        String impactOnPrice = (view6.getImpactOnPrice() != null && !view6.getImpactOnPrice().isEmpty()) ? view6.getImpactOnPrice() :  "0";
        String impactOnPricePerUnit = (view6.getImpactOnPricePerUnit() != null && !view6.getImpactOnPricePerUnit().isEmpty()) ? view6.getImpactOnPricePerUnit() : "0";
        // ISBN is stored only for 1.7 and later shops. Older shops always get an empty string,
        // even if the field holds text.
        String isbn = (StringUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getVersion(), "1.7") >= 0
                && view6.getIsbn() != null) ? view6.getIsbn() : "";
        String ean13Jan = (view6.getEan13() != null && !view6.getEan13().isEmpty()) ? view6.getEan13() : "";
        String upc = (view6.getUpc() != null && !view6.getUpc().isEmpty()) ? view6.getUpc() : "";
        String costPrice = (view6.getCostPrice() != null && !view6.getCostPrice().isEmpty()) ? view6.getCostPrice() : "0";
        String impactOnWeight = (view6.getImpactOnWeight() != null && !view6.getImpactOnWeight().isEmpty()) ? view6.getImpactOnWeight() : "0";

        // A minimum above the stock quantity is rejected (for example minimum 5 with quantity 3),
        // and nothing is written.
        if (minimalQuantity > quantity) {
            view6.setQuantityError(true);
        } else {
            // Decimal values beginning with a dot, such as ".5", are rejected here as well,
            // matching DecimalTextWatcher.
            if (costPrice.startsWith(".") || costPrice.equals("0.") ||
                    impactOnPrice.startsWith(".") || impactOnPrice.equals(".") ||
                    impactOnPricePerUnit.startsWith(".") || impactOnPrice.equals(".") ||
                    impactOnWeight.startsWith(".") || impactOnWeight.equals(".")) {
                view6.showSnackbar(view6.getActivity().getString(R.string.msg_error_decimal_input));
            } else {
                // This is the only place the form values reach the shared Combination. The owner
                // receives it through saveCombination.
                combination.setQuantity(quantity);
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
                combination.setChanged(true);
                view6.saveCombination();
                // Apply stays disabled until the next input change.
                view6.setApplyEnabled(false);

                // In test mode the screen stays open after saving.
                if (!MainApp.getInstance().isTestMode())
                    view6.goBack();
            }
        }
    }

    public void populateView() {
        // Starts in the loading state. A null combination ends on the empty view.
        view6.setEmptyViewVisible(false);
        view6.setMainContainerVisible(false);
        view6.setProgressVisible(true);

        if (combination == null) {
            view6.setProgressVisible(false);
            view6.setEmptyViewVisible(true);
            return;
        }

        view6.setTitle(combination.getName());
        view6.setAvailabilityDate(DateUtils.formatDate(combination.getAvailableDate()));
        view6.setDefaultChecked(combination.isDefault());
        view6.setMinimumQuantity(String.valueOf(combination.getMinimalQuantity()));
        view6.setReference(combination.getReference());
        view6.setCostPrice(combination.getCostPrice());
        view6.setImpactOnPrice(combination.getImpactOnPrice());
        view6.setImpactOnPricePerUnit(combination.getImpactOnPricePerUnit());
        view6.setQuantity(String.valueOf(combination.getQuantity()));
        view6.setEan13(combination.getEan13());
        // For shops before 1.7 the ISBN field keeps whatever text it already had.
        if (StringUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getVersion(), "1.7") >= 0
                && view6.getIsbn() != null) {
            view6.setIsbn(combination.getIsbn());
        }
        view6.setUpc(combination.getUpc());
        view6.setImpactOnWeight(combination.getImpactOnWeight());

        view6.setMainContainerVisible(true);
        view6.setProgressVisible(false);

        // Attached after the fields are filled so loading values does not enable Apply.
        view6.addWatchers();

        // images must be set before this call. An empty list shows the no-images label.
        if (images.size() == 0) {
            view6.setNoImagesVisible(true);
        } else {
            view6.setNoImagesVisible(false);
        }
    }

    public void setDefaultCombination() {
        // Makes the edited combination default unless it already is, and clears every other one.
        // Example: with A default, editing B makes B the only default, while editing A leaves
        // none.
        for (Combination combinationItem : dataSource.getCombinations()) {
            if (combinationItem.getId() == combination.getId() && !combinationItem.isDefault()) {
                combinationItem.setDefaultOn(1);
            } else  {
                combinationItem.setDefaultOn(0);
            }

        }
        // Refreshes the owner's list so the default marker updates right away.
        dataSource.getCombinationsView().getAdapter().notifyDataSetChanged();
        combination.setChanged(true);
        view6.setApplyEnabled(true);

    }

    public void onInputChanged() {
        view6.setApplyEnabled(true);
    }

    public void setImages(List<ImageModel> images) {
        this.images = images;
    }
    public void setDataSource(CombinationPresenter repository) {
        this.dataSource = repository;
    }

    /**
     * Flips selection of the image at position by adding or removing a CombinationImage matched by
     * image id.
     */
    public void toggleImage(int position) {
        ImageModel image = images.get(position);
        if (isImageSelected(image)) {
            // Remove the image from selected
            for (CombinationImage combinationImage : combination.getImages()) {
                if (combinationImage.getId().equals(image.getImageId())) {
                    // The break right after remove keeps the for-each from advancing the iterator
                    // again, so no ConcurrentModificationException arises.
                    combination.getImages().remove(combinationImage);
                    break;
                }
            }
        } else {
            // Add the image as selected
            combination.getImages().add(new CombinationImage(image.getImageId()));
        }
        view6.notifyImageChanged(position);
        view6.setApplyEnabled(true);
    }

    /**
     * Linear scan by id. Ids in the combination's list must be non-null because equals is called
     * on them.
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
