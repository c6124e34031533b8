/*
 * Contract a presenter uses to drive the product edit screen: it sets field texts and the language
 * list, toggles the save menu and main container, adds images with their menus, shows add-image
 * and upload progress, asks for camera and storage permissions and for save confirmation, and
 * exposes the host activity and window token. MyBaseEditFragment implements it.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.os.IBinder;
import android.widget.ImageView;

import com.tordabex.products.edit.model.ValueText;
import com.tordabex.ui.detail.DetailView;

import java.util.List;

public interface ProductEditView extends DetailView {

    void hideAddImageProgress();

    IBinder getWindowToken();

    void showSaveConfirmationDialog();

    void showUploadProgress();

    void hideUploadProgress();

    void resetForm();

    void addImageView(ImageView picasaView);

    void setUploadTotal(int uploadTotal);

    void attachImageMenu(ImageView picasaView);

    void requestStoragePermission(boolean forMainImage);

    void setUploadProgress(int progress);

    void setLanguages(List<ValueText> languages);

    void requestCameraAndStoragePermission(boolean forMainImage);

    void setMainContainerVisible(boolean visible);

    void setQuantity(String quantity);

    void setIsbn(String isbn);

    void setSaveMenuEnabled(boolean enabled);

    void setProductName(String name);

    void setUpc(String upc);

    void setEan13OrJan(String ean13OrJan);

    void setPrice(String price);

    Activity getHostActivity();

    void showAddImageProgress();
}
