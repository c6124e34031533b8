/*
 * Holds a shop image's id and URL, filled by Gson from "id_image" and "image_url" or built
 * directly, and passed between components through a Parcel.
 */
package com.tordabex.products.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An image the product already has on the shop, as listed in "images" of the edit data.
 */
public class ImageModel implements Parcelable {

    @SerializedName("id_image")
    private String imageId;

    @SerializedName("image_url")
    private String imageUrl;

    public ImageModel(String imageId, String imageUrl) {
        this.imageId = imageId;
        this.imageUrl = imageUrl;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id, then the URL; createFromParcel reads them in the same order, so the two
        // must change together.
        dest.writeString(imageId);
        dest.writeString(imageUrl);
    }

    public static final Creator<ImageModel> CREATOR = new Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the first readString gives the id and
            // the second the URL.
            return new ImageModel(source.readString(), source.readString());
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };
}
