package com.tordabex.products.edit;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.tordabex.ProductApi;
import com.tordabex.utils.ButtonUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Hands each pending product image to the API on its own thread and reports it to the listener.
 */
public class FileImageDeleter implements ImageDownloader
{
  @Override
  public void downloadImages(final Activity activity, final long productId,
                             List<ProductImage> items, final ImageDownloadListener listener)
  {
    // Each image gets its own new thread. None are pooled or joined.
    Executor executor = new ThreadPerTaskExecutor();

    for (final ProductImage item : items)
    {
      // Each task holds its own image, so clearing the list below does not affect threads still
      // running.
      final ProductImage image = item;
      executor.execute(new Runnable() {
        @Override
        public void run() {
          deleteImageFile(activity, productId, image, listener);
        }
      });

      // Called at once on the calling thread for every image, before its thread has finished.
      listener.onDownloadFailed(item);
    }

    // Clears the caller's list itself, which is the presenter's pending image list.
    items.clear();
  }

  /**
   * Sends the image file to the API and reports the file to the listener.
   */
  private static void deleteImageFile(Activity activity, long productId, ProductImage image, ImageDownloadListener listener)
  {
    File imageFile = new File(ButtonUtils.getPath(image.getUri()));

    ProductApi.getInstance().updateProductImage(activity, productId, image, imageFile);

    // Runs on the worker thread after the API call returns.
    listener.onDownloadComplete(image, imageFile);
  }

  private static class ThreadPerTaskExecutor implements Executor
  {
    @Override
    public void execute(@NonNull Runnable command) {
      new Thread(command).start();
    }
  }
}
