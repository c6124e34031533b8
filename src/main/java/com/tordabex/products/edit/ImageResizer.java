/*
 * Compresses a picked image to JPEG on a background AsyncTask and reports the result back on the
 * UI thread through ImageUploadListener. uploadImage starts one new ImageCompressTask per call.
 * The task first calls onUploadFinished from onPreExecute, then runs resizeBitmap off the UI
 * thread, and onPostExecute hands the resulting ProductImage, or null on failure, to
 * onImageUploaded. A file already under the byte limit passes through with its original Uri;
 * otherwise the compressed bytes go to a new temp file whose Uri replaces the task's uri.
 */
package com.tordabex.products.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.tordabex.utils.ButtonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import timber.log.Timber;

public class ImageResizer implements ImageUploader {

    private static class ImageCompressTask extends AsyncTask<Bitmap, Void, ProductImage> {
        private long productId;
        private int position;
        private Uri uri;
        private ImageUploader.ImageUploadListener callback;
        /**
         * A maxBytes of zero or less turns off the size loop, so only one compression at quality
         * 100 runs and its output is discarded.
         */
        private long maxBytes = 0;
        private boolean keepOriginal = false;

        // Lowers JPEG quality in steps of 5 until the image fits maxBytes, then writes it to a temp file
        private ProductImage resizeBitmap(Bitmap bitmap) {
            File originalFile = new File(ButtonUtils.getPath(this.uri));
            if (!originalFile.exists()) {
                Timber.w("Image not exists");
                return null;
            }
            long originalSize = originalFile.length();
            // A file smaller than the limit is reused as is, with isResized left false.
            if (originalSize < this.maxBytes) {
                return new ProductImage(this.keepOriginal, this.position, this.uri);
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int options = 100;
            // Each pass compresses at the current quality and then lowers it by 5. Example: if
            // qualities 100 and 95 are too large and 90 fits, the loop ends with options at 85.
            // The loop stops after the first output at or under maxBytes, or after the pass at
            // quality 15, whose output is kept even if still too large.
            do {
                try {
                    os.flush();
                } catch (IOException e) {
                    Timber.e(e);
                }
                // reset drops the previous pass's bytes, so os.size() measures only the latest
                // attempt.
                os.reset();
                int quality = options;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                options -= 5;
            } while (this.maxBytes > 0 && options > 10 && os.size() > this.maxBytes);
            // options below 95 means at least two passes ran. After a single pass the quality-100
            // bytes are not written and the source Uri is kept.
            if (options < 95) {
                try {
                    String filename = String.valueOf(("img_" + this.productId + "_"));
                    File file = File.createTempFile(filename, "." + ButtonUtils.getExtension(this.uri));
                    // uri is reassigned before the write, so the returned ProductImage points at
                    // the temp file.
                    this.uri = Uri.fromFile(file);
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(os.toByteArray());
                    fos.close();
                } catch (IOException ioe) {
                    Timber.e(ioe);
                    return null;
                }
            }
            return new ProductImage(this.keepOriginal, this.position, this.uri, options < 95);
        }

        @Override
        protected ProductImage doInBackground(Bitmap... bitmaps) {
            // No bitmap or a cancelled task yields null, which the listener receives as a failure.
            if (bitmaps != null && bitmaps[0] != null && !this.isCancelled()) {
                return resizeBitmap(bitmaps[0]);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before compression starts, so the listener can show progress
            // while the work is pending.
            this.callback.onUploadFinished(this.keepOriginal);
        }

        @Override
        protected void onPostExecute(ProductImage productImage) {
            this.callback.onImageUploaded(productImage, this.keepOriginal);
        }

        private ImageCompressTask(Uri uri, long productId, int position, long maxBytes, boolean keepOriginal, ImageUploader.ImageUploadListener imageUploadCallback) {
            this.uri = uri;
            this.productId = productId;
            this.position = position;
            this.maxBytes = maxBytes;
            this.keepOriginal = keepOriginal;
            this.callback = imageUploadCallback;
        }
    }

    @Override
    public void uploadImage(Bitmap bitmap, Uri uri, long productId, int position, long maxBytes, boolean keepOriginal, ImageUploader.ImageUploadListener imageUploadCallback) {
        new ImageCompressTask(uri, productId, position, maxBytes, keepOriginal, imageUploadCallback).execute(new Bitmap[]{bitmap});
    }
}
