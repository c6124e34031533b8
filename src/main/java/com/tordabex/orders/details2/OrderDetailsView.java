/*
 * Lets the presenter drive the order pickup screen: header text, the product list and its count,
 * and enabling or clearing the barcode and scan inputs.
 */
package com.tordabex.orders.details2;

import com.tordabex.ui.detail.DetailView;

import org.json.JSONArray;

public interface OrderDetailsView extends DetailView {
    void setOrderIdText(String id_order);

    void resetProducts();

    void enableBarcodeInput();

    void clearBarcodeInput();

    void disableBarcodeInput();

    void setProducts(JSONArray products);

    void setProductsCount(int count);

    void enableScanButton();

    void setCustomerName(String customerName);

    void disableScanButton();
}
