package com.tordabex.products.edit;

import android.net.Uri;
import android.view.View;

import com.tordabex.model.IdName;

/**
 * Presenter operations for product editing. MyBaseEditFragment casts its loader to
 * ProductEditPresenter2 rather than to this interface.
 */
interface ProductEditPresenter {
    int getImageCount();

    void saveProduct();

    int getLanguageCount();

    void onLanguageSelected(int position);

    void loadImage(int idShop, IdName img);

    void onImagePicked(Uri data);

    void addImageFromUri(Uri pendingImageUri, boolean showProgress);

    void deleteImage(View imageView);

    void onBarcodeScanned(String data);

    void onBackPressed();

    void onTextChanged(String s);

    void onCameraResult(Uri pendingImageUri);

    void destroy();

    void onImageClicked(View v);

    void onStoragePermissionChanged(boolean granted);

    void onResume();

    void onDetach();

    void onImageCaptured();

    void onGalleryRequested();

    void onProductCodeChanged(String name);

    void onEnableChanged(boolean b);

    void refreshProduct();

    void onScanRequested();

    void onImageRemoveRequested();

    void onPermissionDenied();

    void onLanguageNameChanged(String name);

    void onPause();

    void onStop();

    /**
     * The camera target URI must be stored before capture, because the capture result may not
     * return it.
     */
    void saveImageUri(Uri pendingImageUri);
}
