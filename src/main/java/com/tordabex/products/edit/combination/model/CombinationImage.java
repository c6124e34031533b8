package com.tordabex.products.edit.combination.model;

import com.google.gson.annotations.SerializedName;

/**
 * A product image assigned to a combination, by its shop image id.
 */
public class CombinationImage {

    @SerializedName("id_image")
    private String id;

    public CombinationImage(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
