/*
 * Formats the edit-restriction string with the product's billed count and stores it on the
 * BillingProduct as its message; nothing is displayed here.
 */
package com.tordabex.utils;

import android.content.Context;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.in_app_billing.BillingProduct;

public class RestrictionMessageHelper {


    public static void showEditRestrictionMessage(Context context, BillingProduct billingProduct) {
        String message = context.getString(R.string.edit_product_restriction_prestashop, billingProduct.getBilledCount());
        billingProduct.setMessage(message);
    }
}
