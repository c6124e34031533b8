/*
 * Loading and saving go through ModuleConnector requests whose call_function depends on the
 * product id. A positive id means get_product_to_edit and update_product; any other id means
 * get_data_for_new_product and add_product. LoadProductTask parses the response into editObject,
 * calls fillForm and only then reattaches changeListener, so later edits re-enable Save. Picked
 * images pass through ImageResizer and come back in onImageUploaded, which adds a thumbnail and
 * records the image among product's added images; saving then hands those images to
 * imageDownloader, whose callbacks drive the upload progress counters.
 */
package com.tordabex.products.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.products.edit.model.EditObject;
import com.tordabex.products.edit.model.Product;
import com.tordabex.ui.detail.BaseDetailLoader;
import com.tordabex.ui.detail.DetailView;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.InputMethodUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Drives the product edit screen: loads the product, saves it, and manages image thumbnails and
 * uploads. Subclasses supply fillForm and selectLanguage.
 */
public abstract class ProductEditPresenter2 extends BaseDetailLoader implements ImageUploader.ImageUploadListener, ImageDownloader.ImageDownloadListener {
    /**
     * Filled by LoadProductTask from the load response; it also supplies the byte limit given to
     * the resizer.
     */
    protected EditObject editObject;
    protected Product product;
    /**
     * uploadTotal grows by one on each onDownloadFailed and uploadedCount on each
     * onDownloadComplete; once the two are equal, the upload progress hides and both return to 0.
     */
    protected int uploadTotal = 0;
    protected int uploadedCount = 0;
    /**
     * Any edit to the product re-enables Save. productEditView is assigned in the constructor after
     * this initializer runs, but the listener reads it only when fired.
     */
    protected Product.ProductChangeListener changeListener = new Product.ProductChangeListener() {
        @Override
        public void onProductChanged() {
            ProductEditPresenter2.this.productEditView.setSaveMenuEnabled(true);
        }
    };
    /**
     * When true, Save asks for confirmation first, but only while the current connection's shopId
     * is -1.
     */
    protected boolean confirmBeforeSave = false;

    /**
     * The same object as the DetailView given to the constructor, cast so that the edit-specific
     * methods can be called.
     */
    private ProductEditView productEditView;
    /**
     * Kept by setImageUri so that retryPendingImage can process the same picture again.
     */
    private Uri imageUri;
    private ImageUploader imageUploader;
    private ImageDownloader imageDownloader;

    /**
     * Receives the product_id string from a successful save response.
     */
    interface ProductIdCallback {
        void onProductIdReceived(String productId);
    }

    protected static class LoadProductTask extends AsyncTask<RequestParams, Void, ApiResponse> {
        private ProductEditView view;
        private EditObject editObject;
        /**
         * Captured from editObject at construction. Its change listener is detached while the
         * response is applied.
         */
        public Product product;
        private Product.ProductChangeListener changeListener;
        private ProductEditPresenter2 presenter;

        public LoadProductTask(ProductEditView view, EditObject editObject, Product.ProductChangeListener changeListener, ProductEditPresenter2 productEditPresenter) {
            this.view = view;
            this.editObject = editObject;
            this.product = editObject.getProduct();
            this.changeListener = changeListener;
            this.presenter = productEditPresenter;
        }

        @Override
        protected ApiResponse doInBackground(RequestParams... requestParamsArr) {
            ModuleConnector moduleConnector = new ModuleConnector();
            moduleConnector.setModule(MainApp.getInstance().getCurrentConnection());
            moduleConnector.setParams(requestParamsArr[0]);
            return moduleConnector.execute();
        }

        @Override
        protected void onPreExecute() {
            this.view.showProgress();
            // loading indicator
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            this.view.hideProgress();
            // While the listener is detached, changes made by parseData and fillForm do not enable
            // Save. It is reattached only when the data was parsed.
            this.product.setChangeListener(null);
            // A null response, an error response and a response without JSON all end the same way:
            // the empty view is shown and the main container is hidden.
            if (apiResponse == null) {
                this.view.showEmptyView();
                this.view.setMainContainerVisible(false);
            } else if (apiResponse.hasError()) {
                this.view.showToast2(ErrorHandler.getInstance().getMessage(apiResponse.errorCode));
                this.view.showEmptyView();
                this.view.setMainContainerVisible(false);
                Timber.e("Product details" + apiResponse.str);
            } else {
                JSONObject json = apiResponse.json;
                if (json == null) {
                    this.view.showEmptyView();
                    this.view.setMainContainerVisible(false);
                    return;
                }
                // res stays null when key "0" is absent or unreadable. Any value other than
                // product_not_assigned_to_shop is treated as normal product data.
                String res = null;
                try {
                    if (json.has("0")) {
                        res = apiResponse.json.getString("0");
                    }
                } catch (JSONException e) {
                    Timber.e(e);
                }
                if (res == null || !res.equals("product_not_assigned_to_shop")) {
                    this.editObject.parseData(apiResponse.json);
                    this.presenter.fillForm();
                    this.product.setChangeListener(this.changeListener);
                    this.view.setMainContainerVisible(true);
                } else {
                    this.view.showSnackbar(this.view.getHostActivity().getString(R.string.msg_error_product_not_assigned));
                    this.view.setMainContainerVisible(false);
                    this.view.showEmptyView();
                }
                // resetForm runs after both the parsed and the not-assigned outcomes, but not
                // after the three early failures above.
                this.view.resetForm();
            }
        }
    }

    protected static class SaveProductTask extends AsyncTask<RequestParams, Void, ApiResponse> {
        private ProductEditView view;
        private ProductIdCallback callback;

        public SaveProductTask(ProductEditView view, ProductIdCallback productIdCallback) {
            this.view = view;
            this.callback = productIdCallback;
        }

        @Override
        protected ApiResponse doInBackground(RequestParams... requestParamsArr) {
            ModuleConnector moduleConnector = new ModuleConnector();
            moduleConnector.setModule(MainApp.getInstance().getCurrentConnection());
            moduleConnector.setParams(requestParamsArr[0]);
            moduleConnector.disableRetry();
            moduleConnector.setRequestMethod("POST");
            return moduleConnector.execute();
        }

        @Override
        protected void onPreExecute() {
            // Save stays disabled during the request, so a second tap cannot post the same product
            // again.
            this.view.showProgress();
            this.view.setSaveMenuEnabled(false);
        }

        /**
         * No JSON shows an error toast and leaves Save disabled. Success with a product_id passes
         * the id on and resets the form, while success without one only shows the toast. Failure
         * with an "error" key shows that text when it is non-empty and re-enables Save.
         */
        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            this.view.hideProgress();
            JSONObject json = apiResponse == null ? null : apiResponse.json;
            if (json == null) {
                ProductEditView view = this.view;
                view.showToast2(view.getHostActivity().getResources().getString(R.string.err_operation_error));
            } else if (json.optBoolean("success")) {
                this.view.showToast2(MainApp.getInstance().getResources().getString(R.string.msg_operation_completed));
                if (apiResponse != null && apiResponse.json.has("product_id")) {
                    this.callback.onProductIdReceived(apiResponse.json.optString("product_id"));
                    this.view.resetForm();
                    return;
                }
            } else if (apiResponse.json.has("error")) {
                String optString = apiResponse.json.optString("error");
                if (!optString.isEmpty()) {
                    this.view.showToast2(optString);
                }
                this.view.setSaveMenuEnabled(true);
            }
        }
    }

    public abstract void fillForm();

    public abstract void selectLanguage(int langIndex);

    /**
     * Decodes in two passes: the first reads only the dimensions to pick a sample size, and the
     * second decodes the scaled bitmap. The stream is opened again for the second pass because the
     * first pass has consumed it. Returns null when either open fails.
     */
    private Bitmap loadBitmap(Uri imageUri) {
        InputStream imageStream = null;
        try {
            imageStream = this.productEditView.getHostActivity().getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            Timber.e(e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);
        closeQuietly(imageStream);
        options.inSampleSize = calculateSampleSize(options);
        // option to load the bitmap with the inSampleSize
        options.inJustDecodeBounds = false;
        try {
            InputStream decodeStream = this.productEditView.getHostActivity().getContentResolver().openInputStream(imageUri);
            try {
                return BitmapFactory.decodeStream(decodeStream, null, options);
            } finally {
                closeQuietly(decodeStream);
            }
        } catch (FileNotFoundException e) {
            Timber.e(e);
            return null;
        }
    }

    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    /**
     * Returns one past the highest pending position, but never less than the pending count.
     * Example: pending positions 0 and 3 start next at 2 from the size, and the loop raises it to
     * 4.
     */
    private int nextAddedImagePosition() {
        int next = this.product.getAddedImages().size();
        for (ProductImage image : this.product.getAddedImages()) {
            if (image.getPosition() >= next) {
                next = image.getPosition() + 1;
            }
        }
        return next;
    }

    /**
     * Builds a 100dp square ImageView with 4dp left and right margins and the image_border
     * background. setBackground exists only from API 16, so older versions use
     * setBackgroundDrawable.
     */
    private ImageView createThumbnail() {
        int px = ButtonUtils.dpToPx(100, this.productEditView.getHostActivity().getResources());
        int px2 = ButtonUtils.dpToPx(4, this.productEditView.getHostActivity().getResources());
        ImageView thumbnail = new ImageView(this.productEditView.getHostActivity().getApplication());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(px, px);
        imageParams.setMargins(px2, 0, px2, 0);
        thumbnail.setLayoutParams(imageParams);
        if (Build.VERSION.SDK_INT >= 16) {
            thumbnail.setBackground(ContextCompat.getDrawable(this.productEditView.getHostActivity().getApplication(), R.drawable.image_border));
        } else {
            thumbnail.setBackgroundDrawable(ContextCompat.getDrawable(this.productEditView.getHostActivity().getApplication(), R.drawable.image_border));
        }
        return thumbnail;
    }

    /**
     * Does nothing when no images are pending. Otherwise this presenter receives the per-image
     * callbacks that drive the upload counters.
     */
    private void uploadNewImages() {
        if (!this.product.getAddedImages().isEmpty()) {
            this.imageDownloader.downloadImages(this.productEditView.getHostActivity(), Long.valueOf(this.product.getId()), this.product.getAddedImages(), this);
        }
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    @Override
    public void refresh() {
        // Save is disabled before reloading; after a successful load, the reattached
        // changeListener enables it again on the next edit.
        this.productEditView.setSaveMenuEnabled(false);
        RequestParams params = new RequestParams();
        if (this.product.getId() > 0) {
            params.put("call_function", "get_product_to_edit");
            params.put("product_id", String.valueOf(this.product.getId()));
        } else {
            params.put("call_function", "get_data_for_new_product");
        }
        this.task = new LoadProductTask(this.productEditView, this.editObject, this.changeListener, this);
        this.task.execute(new RequestParams[]{params});
    }

    public void onSaveClicked() {
        // The keyboard is hidden first. The save proceeds directly unless confirmBeforeSave is
        // true and the connection's shopId is -1, in which case the view shows a dialog instead.
        InputMethodUtils.hideKeyboard(this.productEditView.getHostActivity(), this.productEditView.getWindowToken());
        if (!this.confirmBeforeSave || MainApp.getInstance().getCurrentConnection().shopId != -1) {
            saveProduct();
        } else {
            this.productEditView.showSaveConfirmationDialog();
        }
    }

    public void saveProduct() {
        // A missing name or quantity stops the save and leaves Save enabled so the user can try
        // again.
        if (isProductIncomplete(this.product)) {
            this.productEditView.setSaveMenuEnabled(true);
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.put("call_function", this.product.getId() > 0 ? "update_product" : "add_product");
        requestParams.put("product", this.product.parseToJson().toString());
        // A new product has an id only after the server replies, so its pending images are handed
        // off from this callback once setId has stored the id.
        SaveProductTask saveProductTask = new SaveProductTask(productEditView, new ProductIdCallback() {
            @Override
            public void onProductIdReceived(String productId) {
                ProductEditPresenter2.this.product.setId(Integer.valueOf(productId).intValue());
                ProductEditPresenter2.this.uploadNewImages();
            }
        });
        // An existing product already has an id, so its pending images go out before the save
        // request starts rather than after it.
        if (this.product.getId() > 0) {
            uploadNewImages();
        }
        saveProductTask.execute(new RequestParams[]{requestParams});
    }

    public void retryPendingImage() {
        applyPendingImage(false);
    }

    /**
     * The flag is passed through as keepOriginal. Nothing happens when no Uri has been stored.
     */
    private void applyPendingImage(boolean z) {
        if (this.imageUri != null) {
            processAndUpload(this.imageUri, z);
        }
    }

    /**
     * A view id above -1 marks an image already on the server, which is recorded for deletion by
     * its id. Otherwise the view's tag is the pending ProductImage, and the first added image with
     * the same position is removed. The view is only hidden, and Save is enabled because the image
     * set changed.
     */
    public void onImageViewRemoved(View layout) {
        ProductImage imageToRemove = null;
        if (layout.getId() > -1) {
            this.product.setDeletedImages(String.valueOf(layout.getId()));
        } else {
            ProductImage imageObject = (ProductImage) layout.getTag();
            boolean removed = false;
            if (imageObject != null) {
                Iterator<ProductImage> it = this.product.getAddedImages().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ProductImage image = it.next();
                    if (image.getPosition() == imageObject.getPosition()) {
                        imageToRemove = image;
                        removed = true;
                        break;
                    }
                }
                if (removed) {
                    this.product.removeAddedImage(imageToRemove);
                }
            }
        }
        layout.setVisibility(View.GONE);
        this.productEditView.setSaveMenuEnabled(true);
    }

    public void addImage(Uri imageUri) {
        processAndUpload(imageUri, false);
    }

    /**
     * z goes to the resizer as keepOriginal and comes back as uploadVisible. When it is false, the
     * add-image progress shows before compression and hides when the result arrives. The full-size
     * bitmap is decoded here, on the calling thread.
     */
    public void processAndUpload(Uri imageUri, boolean z) {
        try {
            // The new image's position follows every pending image's position, e.g. 2 when two
            // are pending at 0 and 1. Removal later matches on this position. A failed read is
            // logged, and nothing is shown.
            this.imageUploader.uploadImage(MediaStore.Images.Media.getBitmap(MainApp.getInstance().getContentResolver(), imageUri), imageUri, this.product.getId(), nextAddedImagePosition(), this.editObject.getMaxFileUploadInBytes(), z, this);
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUploadFinished(boolean uploadVisible) {
        if (!uploadVisible) {
            this.productEditView.showAddImageProgress();
        }
    }

    @Override
    public void onImageUploaded(ProductImage image, boolean uploadVisible) {
        if (!uploadVisible) {
            this.productEditView.hideAddImageProgress();
        }
        // The resizer gives no image when the file could not be read.
        if (image == null) {
            this.productEditView.showToast2(this.productEditView.getHostActivity().getString(R.string.something_went_wrong));
            return;
        }
        // The thumbnail shows a downsampled decode of the image's Uri, which may be the resizer's
        // temp file. The tag lets onImageViewRemoved find the pending image by position.
        ImageView thumbnail = createThumbnail();
        thumbnail.setImageBitmap(loadBitmap(image.getUri()));
        thumbnail.setTag(image);
        this.productEditView.attachImageMenu(thumbnail);
        this.productEditView.addImageView(thumbnail);
        this.product.setAddedImage(image);
    }

    // Largest power of two that keeps both halved dimensions above about 100dp
    private int calculateSampleSize(BitmapFactory.Options options) {
        // REQUIRED_SIZE is 100dp in pixels, based on horizontal density. Example: xdpi 320 gives
        // 200. A 3000x2000 image halves to 1500x1000, and the sample size doubles to 2, 4 and then
        // 8; at 8 the smaller half gives 1000/8 = 125, which stops the loop, so 8 is returned and
        // the decode is 375x250.
        int REQUIRED_SIZE = Math.round((this.productEditView.getHostActivity().getResources().getDisplayMetrics().xdpi * 100.0f) / 160.0f);
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > REQUIRED_SIZE || width > REQUIRED_SIZE) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / sampleSize > REQUIRED_SIZE && halfWidth / sampleSize > REQUIRED_SIZE) {
                sampleSize *= 2;
            }
        } else {
            sampleSize = 1;
        }
        return sampleSize;
    }

    private boolean isProductIncomplete(Product product) {
        // Name and quantity are compared as strings, and either one empty blocks the save.
        return product.getName().isEmpty() || product.getQuantity().isEmpty();
    }

    @Override
    public void onDownloadFailed(ProductImage productImage) {
        // Each call raises the expected total and updates the progress view with it.
        this.uploadTotal++;
        this.productEditView.showUploadProgress();
        this.productEditView.setUploadTotal(this.uploadTotal);
    }

    @Override
    public void onDownloadComplete(ProductImage productImage, File file) {
        // The counter is incremented on the calling thread, while the view update and the reset
        // run on the UI thread. Example: with uploadTotal at 2, the second completion hides the
        // progress and sets both counters back to 0.
        this.uploadedCount++;
        this.productEditView.getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProductEditPresenter2.this.productEditView.setUploadProgress(ProductEditPresenter2.this.uploadedCount);
                if (ProductEditPresenter2.this.uploadedCount == ProductEditPresenter2.this.uploadTotal) {
                    ProductEditPresenter2.this.productEditView.hideUploadProgress();
                    ProductEditPresenter2.this.uploadTotal = 0;
                    ProductEditPresenter2.this.uploadedCount = 0;
                }
            }
        });
    }

    public ProductEditPresenter2(DetailView detailView) {
        super(detailView);
        // The view must implement ProductEditView; otherwise this cast throws ClassCastException.
        this.productEditView = (ProductEditView) detailView;
        // The uploader and the downloader are fixed here, and this presenter is the listener
        // passed to both.
        this.imageUploader = new ImageResizer();
        this.imageDownloader = new FileImageDeleter();
    }
}
