/*
 * Declares the operations a product edit presenter offers: loading, reloading and resetting the
 * product, language and tax group selection, image selection, upload, retry and removal, handling
 * of scanned ISBN, EAN, JAN and UPC codes, and the save flow with its enabled state. Indexes
 * passed in or returned are positions in the matching spinner lists.
 */
package com.tordabex.products.edit;

import android.net.Uri;
import android.view.View;

import com.tordabex.model.IdName;

interface ProductEditPresenter {
    int getSelectedLanguageIndex();

    void saveProduct();

    int getTaxRulesGroupIndex();

    void onTaxRulesGroupSelected(int position);

    void onLanguageSelected(int position, IdName language);

    void onImageSelected(Uri data);

    void uploadImage(Uri pendingImageUri, boolean mainImage);

    void removeImage(View imageView);

    void onJanScanned(String data);

    void hideSoftInput();

    void onUpcScanned(String s);

    void onMainImageSelected(Uri pendingImageUri);

    void destroy();

    void removeMainImage(View v);

    void onSaveEnabledChanged(boolean mainImage);

    void reload();

    void retryMainImageUpload();

    void onSaveClicked();

    void retryImageUpload();

    void onEanScanned(String name);

    void resetImageUri(boolean mainImage);

    void showLoadingIndicator();

    void onScanRequested();

    void hideErrors();

    void resetView();

    void onIsbnScanned(String name);

    void updateView();

    void onContentChanged();

    void setImageUri(Uri pendingImageUri);

    void loadProduct();
}
