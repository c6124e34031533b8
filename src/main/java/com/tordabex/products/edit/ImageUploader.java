/*
 * Contract for uploading one image, as bitmap and URI, for a product, language and shop, reporting
 * success per image and overall.
 */
package com.tordabex.products.edit;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ImageUploader {
    interface ImageUploadListener {
        void onImageUploaded(ProductImage image, boolean success);

        void onUploadFinished(boolean success);
    }

    void uploadImage(Bitmap bitmap, Uri imageUri, long productId, int idLang, long shopId, boolean b, ImageUploadListener imageUploadListener);
}
