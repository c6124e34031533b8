package com.tordabex.products.edit;

import android.app.Activity;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.tordabex.model.IdName;
import com.tordabex.model.ImmutableIdName;

/**
 * Contract for the product edit screen: field setters and getters, image handling, and progress,
 * error and save state.
 */
public interface ProductEditView2 {

    void setSubtitle(String subtitle);
    void setSaveEnabled(boolean b);
    void setDeleteEnabled(boolean b);
    void hideProgressDialog();
    void onSaveStarted();
    void updateSaveButton();
    boolean isNewProduct();

    void showNewProductMode();

    boolean isTablet();

    String getImageTitle();

    void showImageSizeError();

    void showImageChooser();

    void setImageCount(int size);

    void hideImageChooser();

    void showRetry();

    void scrollToTop();

    void setupImageView(ImageView image, boolean applyPendingImage);
    void hideStatusBar();

    void showDiscardToast();
    void showImagePicker();

    void showData(Object data);

    void closeScreen();

    void hideSaveButton();

    void showSpinner();

    void showOptions(ImmutableIdName[] stockTypeId, int stockTypePos);

    void showToast(int id);
    void finishActivity();

    String getTitle();
    IdName getFragment(int fragmentId);
    void attachImageMenu(ImageView imageView);

    Activity getActivity2();

    void showImageProgress();

    void hideImageProgress();

    ImmutableIdName getPage(int position);

    void showSaving();

    IBinder getWindowToken();

    boolean isSaving();

    boolean isImageLimitReached();

    void showCamera();

    void removeImageView(ImageView imageView);

    void showImage(Uri imageUri, boolean applyPendingImage);

    void showEmptyState();

    void setResultOk();
    void hideThumbnail(ImageView thumbnail);

    void showProductLoaded();

    void setNameText(String name);

    void setTagText(@NonNull String title);

    String getSupplier();

    void setBrandText(String brand);

    void setLocationText(@NonNull String url);

    void setSkuText(String sku);

    void setUrlText(String url);

    void setBarcodeText(String barcode);

    void setCategoryText(String category);

    void setDescriptionText(@NonNull String description);

    void showError(String string);

    void setQuantityText(String quantity);

    /**
     * Takes a numeric count, unlike setQuantityText, which takes text.
     */
    void setStockQuantity(int stockQuantity);

    void setPriceText(String onlinePrice);

    void setSupplierText(String supplierId);

    void setReferenceText(@NonNull String title);

    String getBarcode();

    String getDescription();

    String getBrand();

    String getLocation();

    boolean isEditable();

    String getSku();

    String getName();

    long getProductId();

    boolean isPublished();

    boolean isStockEnabled();

    String getCategory();

    String getReference();

    String getTag();

    boolean isReadOnly();

    boolean isOffline();

    void showAuthError();

    void showNoNetwork();

    void showValidationErrors();

    void showEmptyView();

    void showDataLoadError();

    void clearErrors();

    void hideProgress();

    boolean isImageUploading();

    void showUploadProgress();

    void showRefresh();

    boolean hasUnsavedChanges();

    void hideSaveProgress();

    boolean isValid();

    boolean hasImages();

    void hideUploadProgress();

    void clearImages();

    boolean isActive2();

    void hideErrors();

    void addImageView(ImageView imageView);

    String getShortDescription();

    void showNameError();

    void showQuantityError();

    String getQuantity();

    void showCategories(Object[] categories);

    void showPriceError();

    void showSavedMessage();

    void showSaveConfirmationDialog();

    void showProgress();

    void setSaveMenuEnabled(boolean b);
    void showSnackbar(String string);
}
