package com.tordabex.products.barcode;

import java.util.List;

import com.tordabex.products.CustomerGroup2;

/**
 * Holds a query string and the list of products returned for it.
 */
public class ProductsPageData {
    private String query;
    private List<CustomerGroup2> products;

    public String getQuery() {
        return query;
    }

    public List<CustomerGroup2> getProducts() {
        return products;
    }
}
