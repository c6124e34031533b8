/*
 * Contract for downloading a product's images for an activity, with a listener told, image by
 * image, of each downloaded file or failure.
 */
package com.tordabex.products.edit;

import android.app.Activity;

import java.io.File;
import java.util.List;

public interface ImageDownloader {
    interface ImageDownloadListener {
        void onDownloadFailed(ProductImage image);

        void onDownloadComplete(ProductImage productImage, File imageFile);
    }

    void downloadImages(Activity activity, long idProduct, List<ProductImage> images, ImageDownloadListener imageDownloadListener);
}
