/*
 * Runs in-app billing against BillingService in steps that must come in order. startSetup checks
 * that both one-time and subscription billing are supported and keeps the service.
 * queryInventoryAsync then reads products and purchases for the three SKUs on a worker thread, and
 * launchPurchaseFlow starts the payment screen whose answer comes back through
 * handleActivityResult. The busy flag and checkReady let only one query or purchase run at a time.
 * A successful query is published as MainApp's BillingManager, which isPurchased reads and
 * handleActivityResult adds a new purchase to.
 */
package com.tordabex.in_app_billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.PelvaVel.MobileAssistant.R;
import com.android.vending.billing.BillingService;
import com.tordabex.MainApp;

import org.json.JSONException;

import java.util.Arrays;
import java.util.List;

/**
 * The app's side of in-app billing: sets up the billing service, queries the inventory (the
 * products on sale and the user's purchases; a successful query becomes MainApp's BillingManager)
 * and runs a purchase, whose answer arrives through handleActivityResult.
 */
public class BillingProducts {

    private static final String PRIMARY_SKU = "product_edit_lifetime";
    private static final String SECONDARY_SKU = "product_edit_subscription";
    private static final String DISABLE_ADS_SKU = "disable_ads";
    /**
     * The same list is sent in both the one-time and the subscription details queries.
     */
    private static final List<String> SKUS = Arrays.asList(PRIMARY_SKU, SECONDARY_SKU, DISABLE_ADS_SKU);

    // The app's own response codes; the service's are 0 and up.
    private static final int BUSY = -1;
    /**
     * These codes are negative, so they cannot collide with the service's codes; result() gives
     * them the generic error message with the code.
     */
    private static final int NOT_SET_UP = -2;
    private static final int BAD_RESPONSE = -3;

    public interface InventoryListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingManager inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;
    /**
     * Posts query answers back to the main thread, where busy is cleared and the listeners run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BillingService service;
    /**
     * Set while a query or a purchase screen is running and cleared when its answer arrives;
     * meanwhile checkReady refuses a new step.
     */
    private boolean busy;
    /**
     * The request code, SKU and listener of the running purchase; handleActivityResult matches the
     * answer against them.
     */
    private int purchaseRequestCode;
    private String purchaseSku;
    private OnPurchaseFinishedListener purchaseListener;

    public BillingProducts(Context context) {
        // Keeps the application context, so an activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    /** The SKUs that pay for adding and editing products. */
    public static String getPrimarySku() {
        return PRIMARY_SKU;
    }

    public static String getSecondarySku() {
        return SECONDARY_SKU;
    }

    /** True when the last inventory the billing service reported holds a product-edit purchase. */
    public static boolean isPurchased() {
        // The inventory is null until a query has succeeded, so before that this is false.
        BillingManager inventory = MainApp.getInstance().getBillingManager();
        return inventory != null
                && (inventory.getPurchase(PRIMARY_SKU) != null || inventory.getPurchase(SECONDARY_SKU) != null);
    }

    /** Throws IllegalStateException when already set up. */
    public void startSetup(InventoryListener listener) {
        if (service != null) {
            throw new IllegalStateException("Billing is already set up.");
        }
        BillingService candidate = new BillingService(context);
        // Both one-time and subscription billing must be supported. Otherwise service stays null,
        // later calls throw NOT_SET_UP, and startSetup may be called again.
        if (candidate.isBillingSupported(BillingService.TYPE_INAPP) != BillingService.RESULT_OK
                || candidate.isBillingSupported(BillingService.TYPE_SUBS) != BillingService.RESULT_OK) {
            listener.onSetupFinished(new BillingResult(BillingService.RESULT_DEVELOPER_ERROR,
                    context.getString(R.string.billing_result_unavailable)));
            return;
        }
        service = candidate;
        listener.onSetupFinished(result(BillingService.RESULT_OK));
    }

    /** Queries on a worker thread and answers on the main thread. */
    public void queryInventoryAsync(final OnInventoryListener listener) throws BillingException {
        // Throws before any state changes when billing is not set up or is busy.
        checkReady();
        busy = true;
        // Copied so the worker thread keeps using this service even if dispose clears the field in
        // the meantime.
        final BillingService store = service;
        new Thread(() -> {
            BillingManager inventory = new BillingManager();
            int response;
            try {
                response = queryInventory(store, inventory);
            } catch (JSONException e) {
                // Malformed product or purchase JSON counts as BAD_RESPONSE.
                response = BAD_RESPONSE;
            }
            final BillingResult result = result(response);
            mainHandler.post(() -> {
                busy = false;
                if (result.isSuccess()) {
                    // Only a successful inventory replaces MainApp's; on failure the listener
                    // still gets the partly filled one.
                    MainApp.getInstance().setBillingManager(inventory);
                }
                listener.onQueryInventoryFinished(result, inventory);
            });
        }).start();
    }

    private static int queryInventory(BillingService store, BillingManager inventory) throws JSONException {
        // One-time products are checked first, then subscriptions, and the first response that is
        // not OK stops the query. For example, if one-time details and purchases succeed and the
        // subscription details answer 6, then 6 is returned and the inventory holds only the
        // one-time entries.
        for (String type : new String[]{BillingService.TYPE_INAPP, BillingService.TYPE_SUBS}) {
            Bundle details = store.getSkuDetails(type, SKUS);
            // A missing code is read as BAD_RESPONSE.
            int response = details.getInt(BillingService.RESPONSE_CODE, BAD_RESPONSE);
            if (response != BillingService.RESULT_OK) {
                return response;
            }
            for (String json : details.getStringArrayList(BillingService.DETAILS_LIST)) {
                inventory.addProduct(new BillingProduct(json));
            }
            Bundle purchases = store.getPurchases(type);
            response = purchases.getInt(BillingService.RESPONSE_CODE, BAD_RESPONSE);
            if (response != BillingService.RESULT_OK) {
                return response;
            }
            for (String json : purchases.getStringArrayList(BillingService.PURCHASE_DATA_LIST)) {
                inventory.addPurchase(new Purchase(json));
            }
        }
        return BillingService.RESULT_OK;
    }

    /**
     * Asks the service for its payment screen and starts it for requestCode. When the service
     * answers at once (no screen), the listener gets that answer here.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String type, int requestCode,
                                   OnPurchaseFinishedListener listener, String extra) throws BillingException {
        checkReady();
        Bundle answer = service.getBuyIntent(sku, type, extra);
        int response = answer.getInt(BillingService.RESPONSE_CODE, BAD_RESPONSE);
        // A refusal is reported at once with no purchase, and busy is not set, so another step may
        // follow.
        if (response != BillingService.RESULT_OK) {
            listener.onPurchaseFinished(result(response), null);
            return;
        }
        // Saved before the screen starts, so handleActivityResult can match the answer.
        busy = true;
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        activity.startActivityForResult((Intent) answer.getParcelable(BillingService.BUY_INTENT), requestCode);
    }

    /** False when the result is not the answer of a running purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also false once the answer has been handled, because purchaseListener is cleared below.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the listener can start a new purchase.
        purchaseListener = null;
        busy = false;
        // A screen not closed with RESULT_OK counts as user canceled. RESULT_OK without data, or
        // without a code, gives BAD_RESPONSE; otherwise the code comes from the intent.
        int response = resultCode != Activity.RESULT_OK ? BillingService.RESULT_USER_CANCELED
                : data == null ? BAD_RESPONSE : data.getIntExtra(BillingService.RESPONSE_CODE, BAD_RESPONSE);
        Purchase purchase = null;
        if (response == BillingService.RESULT_OK) {
            try {
                purchase = new Purchase(String.valueOf(data.getStringExtra(BillingService.PURCHASE_DATA)));
            } catch (JSONException e) {
                // Unreadable purchase data: no purchase.
            }
            // Purchase data that can't be read, or that names a different SKU from the one bought,
            // is reported as BAD_RESPONSE with no purchase.
            if (purchase == null || !purchase.getSku().equals(purchaseSku)) {
                purchase = null;
                response = BAD_RESPONSE;
            } else if (MainApp.getInstance().getBillingManager() != null) {
                // Adding the purchase to the current inventory makes isPurchased true without a
                // new query.
                MainApp.getInstance().getBillingManager().addPurchase(purchase);
            }
        }
        listener.onPurchaseFinished(result(response), purchase);
        return true;
    }

    public void dispose() {
        // After this, checkReady throws NOT_SET_UP, and a late purchase answer returns false.
        service = null;
        purchaseListener = null;
    }

    private void checkReady() throws BillingException {
        // Not being set up is reported before being busy.
        if (service == null) {
            throw new BillingException(NOT_SET_UP, context.getString(R.string.billing_result_not_set_up));
        }
        if (busy) {
            throw new BillingException(BUSY, context.getString(R.string.billing_result_busy));
        }
    }

    private BillingResult result(int response) {
        switch (response) {
            case BillingService.RESULT_OK:
                return new BillingResult(response, context.getString(R.string.billing_result_ok));
            case BillingService.RESULT_USER_CANCELED:
                return new BillingResult(response, context.getString(R.string.billing_result_canceled));
            case BillingService.RESULT_ITEM_UNAVAILABLE:
                return new BillingResult(response, context.getString(R.string.billing_result_item_unavailable));
            case BillingService.RESULT_ITEM_ALREADY_OWNED:
                return new BillingResult(response, context.getString(R.string.billing_result_already_owned));
            default:
                // Any other code, the app's negative ones included, gets the generic message with
                // the code in it, for example -3.
                return new BillingResult(response, context.getString(R.string.billing_result_error, response));
        }
    }
}
