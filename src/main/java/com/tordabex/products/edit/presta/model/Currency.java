/*
 * A Gson model of a currency keyed by "id_currency". Both equals and hashCode use only the id, so
 * a Currency built from an id alone matches a parsed one with the same id.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

public class Currency {
    @SerializedName("id_currency")
    protected String mId = "";

    @SerializedName("name")
    protected String mName = "";

    public Currency(String id) {
        mId = id;
    }

    public Currency(String id, String name) {
        mId = id;
        mName = name;
    }

    @Override
    public boolean equals(Object obj) {
        return mId.equals(((Currency) obj).getId());
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
