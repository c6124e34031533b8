/*
 * A Gson model of a customer group keyed by "id_group". equals compares ids only, and hashCode is
 * always 0, which agrees with equals but puts every group in one bucket.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

public class CustomerGroup {

    @SerializedName("id_group")
    protected String mId = "";

    @SerializedName("name")
    protected String mName = "";

    public CustomerGroup(String id) {
        mId = id;
    }

    public CustomerGroup(String id, String name) {
        mId = id;
        mName = name;
    }

    @Override
    public boolean equals(Object obj) {
        return mId.equals(((CustomerGroup) obj).getId());
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
