/*
 * A Gson model pairing an "id_customer" with a "value" string. Both fields are filled only by
 * deserialization and are read through getters.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Customer {

    @SerializedName("id_customer")
    @Expose
    private String idCustomer;

    @SerializedName("value")
    @Expose
    private String value;

    public String getIdCustomer() {
        return idCustomer;
    }

    public String getValue() {
        return value;
    }
}
