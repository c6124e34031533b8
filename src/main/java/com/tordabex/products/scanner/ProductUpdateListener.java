package com.tordabex.products.scanner;

import com.tordabex.products.ProductModel;

/**
 * Interface which is used to handle a product which was looked up for a scanned barcode.
 */
interface ProductUpdateListener {

    /**
     * Called when a product information was retrieved.
     * @param entity scanned barcode
     * @param content product found for the barcode
     */
    void onProductUpdated(String entity, ProductModel content);

}
