/*
 * Holds the customer groups for one language, with "id_lang" as the key and "value" as the list.
 * EditObjectPresta finds a language's entry by building an instance from the id alone, which works
 * because equals compares only the ids.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CustomerGroups {

    @SerializedName("id_lang")
    protected String mId = "";

    @SerializedName("value")
    protected List<CustomerGroup> mCustomerGroups;

    public CustomerGroups(String id) {
        mId = id;
    }

    @Override
    public boolean equals(Object obj) {
        return mId.equals(((CustomerGroups) obj).getId());
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public List<CustomerGroup> getCustomerGroups() {
        return mCustomerGroups;
    }

    public String getId() {
        return mId;
    }
}
