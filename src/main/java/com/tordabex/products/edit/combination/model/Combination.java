/*
 * One product combination, mapped by Gson to and from the shop's JSON through the SerializedName
 * keys, and passed between screens as a Parcelable. The field defaults hold when the reply lacks a
 * key, because Gson keeps the initialisers it runs through the no-argument constructor. The
 * changed flag is transient, so Gson never sends or reads it, but the parcel carries it. The
 * parcel reduces images to their ids, and writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One combination of a product as the shop lists it in "combinations". The field names are the
 * keys of the reply and of the save request. availability_date is in seconds, 0 for none.
 */
public class Combination implements Parcelable {

    /**
     * This id is what the presenter collects for deleted combinations.
     */
    @SerializedName("id_product_attribute")
    private long id;
    @SerializedName("name")
    private String name = "";
    @SerializedName("quantity")
    private int quantity;
    /**
     * Kept as text, with a default of "1" when the reply has no minimal_quantity.
     */
    @SerializedName("minimal_quantity")
    private String minimalQuantity = "1";
    @SerializedName("available_date")
    private long availableDate;
    @SerializedName("reference")
    private String reference = "";
    /**
     * The app's cost price is the shop's wholesale_price key, and the impact fields below map to
     * price, unit_price_impact and weight. All of them are text, with "0" as the default.
     */
    @SerializedName("wholesale_price")
    private String costPrice = "0";
    @SerializedName("price")
    private String impactOnPrice = "0";
    @SerializedName("unit_price_impact")
    private String impactOnPricePerUnit = "0";
    @SerializedName("weight")
    private String impactOnWeight = "0";
    @SerializedName("ean13")
    private String ean13 = "";
    @SerializedName("isbn")
    private String isbn = "";
    @SerializedName("upc")
    private String upc = "";
    /**
     * Only 1 counts as the default combination in isDefault. Any other value, 0 included, does
     * not.
     */
    @SerializedName("default_on")
    private int defaultOn;
    /**
     * Starts empty, so a reply without "images" and the Parcel constructor both have a list to
     * work with.
     */
    @SerializedName("images")
    private List<CombinationImage> images = new ArrayList<>();
    /**
     * Set when the combination was edited in the app and has to be sent on save.
     */
    private transient boolean changed;

    /**
     * Gson uses this constructor, so the field initialisers above run before the reply's values
     * are set.
     */
    public Combination() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getMinimalQuantity() {
        return minimalQuantity;
    }

    public void setMinimalQuantity(String minimalQuantity) {
        this.minimalQuantity = minimalQuantity;
    }

    public long getAvailableDate() {
        return availableDate;
    }

    public void setAvailableDate(long availableDate) {
        this.availableDate = availableDate;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(String costPrice) {
        this.costPrice = costPrice;
    }

    public String getImpactOnPrice() {
        return impactOnPrice;
    }

    public void setImpactOnPrice(String impactOnPrice) {
        this.impactOnPrice = impactOnPrice;
    }

    public String getImpactOnPricePerUnit() {
        return impactOnPricePerUnit;
    }

    public void setImpactOnPricePerUnit(String impactOnPricePerUnit) {
        this.impactOnPricePerUnit = impactOnPricePerUnit;
    }

    public String getImpactOnWeight() {
        return impactOnWeight;
    }

    public void setImpactOnWeight(String impactOnWeight) {
        this.impactOnWeight = impactOnWeight;
    }

    public String getEan13() {
        return ean13;
    }

    public void setEan13(String ean13) {
        this.ean13 = ean13;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public boolean isDefault() {
        // Example: defaultOn 1 gives true, and 0 or 2 gives false.
        return defaultOn == 1;
    }

    public void setDefaultOn(int defaultOn) {
        this.defaultOn = defaultOn;
    }

    public List<CombinationImage> getImages() {
        return images;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor one for one. Moving or
        // adding a field on one side only shifts every value after it.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(quantity);
        dest.writeString(minimalQuantity);
        dest.writeLong(availableDate);
        dest.writeString(reference);
        dest.writeString(costPrice);
        dest.writeString(impactOnPrice);
        dest.writeString(impactOnPricePerUnit);
        dest.writeString(impactOnWeight);
        dest.writeString(ean13);
        dest.writeString(isbn);
        dest.writeString(upc);
        dest.writeInt(defaultOn);
        // Only image ids travel in the parcel, and each one is rebuilt as a CombinationImage when
        // read.
        List<String> imageIds = new ArrayList<>();
        for (CombinationImage image : images) {
            imageIds.add(image.getId());
        }
        dest.writeStringList(imageIds);
        // The transient changed flag is sent as an int, 1 for true, so an edit survives passing
        // the combination to another screen.
        dest.writeInt(changed ? 1 : 0);
    }

    protected Combination(Parcel in) {
        id = in.readLong();
        name = in.readString();
        quantity = in.readInt();
        minimalQuantity = in.readString();
        availableDate = in.readLong();
        reference = in.readString();
        costPrice = in.readString();
        impactOnPrice = in.readString();
        impactOnPricePerUnit = in.readString();
        impactOnWeight = in.readString();
        ean13 = in.readString();
        isbn = in.readString();
        upc = in.readString();
        defaultOn = in.readInt();
        // images already holds the empty list from its initialiser when this constructor body
        // runs, so the ids are added to it.
        for (String imageId : in.createStringArrayList()) {
            images.add(new CombinationImage(imageId));
        }
        // Only 1 is read back as changed, matching the write above.
        changed = in.readInt() == 1;
    }

    public static final Creator<Combination> CREATOR = new Creator<Combination>() {
        @Override
        public Combination createFromParcel(Parcel source) {
            return new Combination(source);
        }

        @Override
        public Combination[] newArray(int size) {
            return new Combination[size];
        }
    };
}
