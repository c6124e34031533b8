/*
 * A Gson model of a country keyed by "id_country". Equality goes by id alone, and hashCode is the
 * constant 1, which agrees with equals but puts every Country in one hash bucket.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

public class Country {

    @SerializedName("id_country")
    protected String mId = "";

    @SerializedName("name")
    protected String mName = "";

    public Country(String id) {
        mId = id;
    }

    public Country(String id, String name) {
        mId = id;
        mName = name;
    }

    @Override
    public boolean equals(Object obj) {
        return mId.equals(((Country) obj).getId());
    }

    @Override
    public int hashCode() {
        return 1;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
