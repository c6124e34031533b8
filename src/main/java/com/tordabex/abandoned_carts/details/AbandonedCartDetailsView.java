/*
 * Defines the contract the presenter uses to drive the cart detail screen. It covers setters for
 * the header texts, show and hide for each contact row, delivery of products, and actions that
 * start an email or a phone call.
 */
package com.tordabex.abandoned_carts.details;

import android.text.Spanned;

import com.tordabex.products.ProductModel;
import com.tordabex.ui.detail.DetailView;

import java.util.List;

interface AbandonedCartDetailsView extends DetailView {
    void setCustomerText(String textRes);

    void setTotalText(Spanned textRes);

    void setIdText(String textRes);

    void setPhoneText(String textRes);

    void setDateText(String textRes);

    void setRegisteredText(String textRes);

    void setSubtitle(Spanned subtitle);

    void showContainers();

    void hideContainers();

    void showPhoneContainer();

    void hidePhoneContainer();

    void showRegisteredContainer();

    void hideRegisteredContainer();

    void clearProducts();

    /**
     * The fragment shows the second argument as the products tab's badge.
     */
    void showProducts(List<ProductModel> products, int pagesCount);

    void setEmailText(String textRes);

    void showEmailContainer();

    void hideEmailContainer();

    void sendEmail(String email);

    void showMessage(String phone);
}
