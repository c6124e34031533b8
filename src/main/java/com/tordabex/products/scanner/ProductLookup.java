package com.tordabex.products.scanner;

/**
 * Interface which is used for any product retrieval implementation.
 */
interface ProductLookup {

    /**
     * Starts retrieving the product for the given barcode.
     * @param entity product entity we're looking for.
     */
    void lookupProduct(String entity);

}
