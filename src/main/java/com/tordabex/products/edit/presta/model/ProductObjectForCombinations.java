/*
 * Bundles a ProductPresta, a ProductModel and an EditObjectPresta into one Parcelable, so the
 * three can be passed as a single value. The EditObjectPresta keeps only its images through a
 * Parcel, because its writeToParcel writes nothing else.
 */
package com.tordabex.products.edit.presta.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordabex.products.ProductModel;

public class ProductObjectForCombinations implements Parcelable {

    private ProductPresta product;
    private ProductModel productModel;
    private EditObjectPresta editObject;

    public ProductObjectForCombinations(ProductPresta product, ProductModel productModel, EditObjectPresta editObject) {
        this.product = product;
        this.productModel = productModel;
        this.editObject = editObject;
    }

    public EditObjectPresta getEditObject() {
        return editObject;
    }

    public ProductModel getProductModel() {
        return productModel;
    }

    public ProductPresta getProduct() {
        return product;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The three objects are written in the fixed order product, productModel, editObject. The
     * Parcel constructor must read them back in that same order, so changing one side without the
     * other breaks unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(product, flags);
        dest.writeParcelable(productModel, flags);
        dest.writeParcelable(editObject, flags);
    }

    protected ProductObjectForCombinations(Parcel in) {
        // Each object is read with its own class's loader, so the Parcel can rebuild that concrete
        // type.
        product = in.readParcelable(ProductPresta.class.getClassLoader());
        productModel = in.readParcelable(ProductModel.class.getClassLoader());
        editObject = in.readParcelable(EditObjectPresta.class.getClassLoader());
    }

    public static final Creator<ProductObjectForCombinations> CREATOR = new Creator<ProductObjectForCombinations>() {
        @Override
        public ProductObjectForCombinations createFromParcel(Parcel source) {
            return new ProductObjectForCombinations(source);
        }

        @Override
        public ProductObjectForCombinations[] newArray(int size) {
            return new ProductObjectForCombinations[size];
        }
    };
}
