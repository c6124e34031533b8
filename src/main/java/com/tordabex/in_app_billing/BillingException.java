/*
 * Checked exception that wraps a BillingResult, built from a response code and message, with an
 * optional cause.
 */
package com.tordabex.in_app_billing;

public class BillingException extends Exception {
    private BillingResult billingResult;

    BillingException(int responseCode, String message) {
        this(new BillingResult(responseCode, message));
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    BillingException(int responseCode, String message, Exception cause) {
        this(new BillingResult(responseCode, message), cause);
    }

    private BillingException(BillingResult result) {
        this(result, null);
    }

    /**
     * All constructors end here, so getMessage always matches the wrapped result's message.
     */
    private BillingException(BillingResult result, Exception cause) {
        super(result.getMessage(), cause);
        billingResult = result;
    }
}
