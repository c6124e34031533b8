/*
 * Declares the operations an edit-screen view offers. These are setters that push product fields
 * into form widgets, getters that read edited values back, switches for progress, errors, optional
 * rows and save state, and image view management. It also has queries such as isValid,
 * hasUnsavedChanges and isImageLimitReached. As an interface it holds no state, so all behaviour
 * comes from the implementing class.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.tordabex.model.IdName;
import com.tordabex.model.ImmutableIdName;

public interface ProductEditView2 {

    void setSubtitle(String subtitle);
    void hideKeyboard();
    void setDeleteEnabled(boolean b);
    void showDescriptionShort();
    void onSaveStarted();
    void updateSaveButton();
    boolean isNewProduct();

    void showNewProductMode();

    boolean isTablet();

    String getImageTitle();

    void showImageSizeError();

    void showImageChooser();

    void setImageCount(int size);

    void showLocationRow();

    void showRetry();

    void scrollToTop();

    void setupImageView(ImageView image, boolean applyPendingImage);
    void hideStatusBar();

    void showSkuRow();
    void showImagePicker();

    /**
     * showData, and showLanguages below, take untyped Object values, so an implementation has to
     * cast them to the types it expects.
     */
    void showData(Object data);

    void closeScreen();

    void hideSaveButton();

    void hideSpinner();

    void showOptions(ImmutableIdName[] stockTypeId, int stockTypePos);

    void showToast(int id);
    void finishActivity();

    String getMpnText();
    IdName getFragment(int fragmentId);
    void showImageView(ImageView imageView);

    Activity getHostActivity();

    void hideImageProgress();

    ImmutableIdName getPage(int position);

    void showSaving();

    /**
     * Returns the window token as an IBinder, the form InputMethodManager expects when hiding the
     * soft keyboard.
     */
    IBinder getWindowToken();

    boolean isSaving();

    boolean isImageLimitReached();

    void showCamera();

    void removeImageView(ImageView imageView);

    void showImage(Uri imageUri, boolean applyPendingImage);

    void showEmptyState();

    void setResultOk();
    void hideImageView(ImageView image);

    void onStatusIdle();

    void setNameText(String name);

    void setTagText(@NonNull String title);

    String getPriceTaxExcludedText();

    void setBrandText(String brand);

    void setIsbnText(@NonNull String isbn);

    void setSkuText(String sku);

    void setUrlText(String url);

    void setBarcodeText(String barcode);

    void setCategoryText(String category);

    void setDescriptionText(@NonNull String description);

    void showError(String string);

    void setQuantityText(String quantity);

    void setStockQuantity(int stockQuantity);

    void setPriceText(String onlinePrice);

    void setSupplierText(String supplierId);

    void setReferenceText(@NonNull String title);

    String getUpcText();

    String getDescription();

    String getBrand();

    String getLocation();

    boolean isEditable();

    String getSkuText();

    String getName();

    long getProductId();

    boolean isPublished();

    boolean isStockEnabled();

    String getProductName();

    String getIsbnText();

    String getModelText();

    boolean isReadOnly();

    boolean isOffline();

    void showReadError();

    void showNoNetwork();

    void notifyLanguagesChanged();

    void showEmptyView();

    void showDataLoadError();

    void setAllowSave(boolean enabled);

    void hideProgress();

    boolean isImageUploading();

    void showUpcRow();

    void showRefresh();

    boolean hasUnsavedChanges();

    void hideSaveProgress();

    boolean isValid();

    boolean hasImages();

    void showJanRow();

    void clearImages();

    boolean isDescriptionShortVisible();

    void hideErrors();

    void addImageView(ImageView imageView);

    String getShortDescription();

    void showNameError();

    void showQuantityError();

    String getSubtitleText();

    void showLanguages(Object[] languages);

    void showPriceError();

    void dismissDialog();

    void showSaveConfirmation();

    void showProgress();

    void requestImagePick(boolean mainImage);
    void showSnackbar(String string);

    void showToast2(String text);

    void showLoadingIndicator();

    void startBarcodeScanner();

    void requestBarcodeScan();

    void onStatusCleared();
}
