/*
 * Holds a search query and a list of CustomerGroup entries, readable through getters only.
 */
package com.tordabex.products.barcode;

import java.util.List;

import com.tordabex.products.edit.presta.model.CustomerGroup;

public class ProductsPageData {
    private String query;
    private List<CustomerGroup> products;

    public String getQuery() {
        return query;
    }

    public List<CustomerGroup> getProducts() {
        return products;
    }
}
