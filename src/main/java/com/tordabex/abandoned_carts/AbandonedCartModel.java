/*
 * Holds one abandoned cart as strings, covering the cart id and date, customer details, shop,
 * carrier, total and product count. It passes between Android components as a Parcelable.
 * writeToParcel writes the twelve fields in a fixed order and the Parcel constructor, reached
 * through CREATOR, reads them back in the same order, so the two lists must change together.
 * getCardId is the only accessor that converts a value, turning the cart id into an int.
 */
package com.tordabex.abandoned_carts;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordabex.utils.StringUtils;

public class AbandonedCartModel implements Parcelable
{

    /**
     * Every field starts null and is kept as text, totals and counts included. firstname, lastname
     * and carrier_name have no getters here and only take part in parceling and toString.
     */
    String id_cart = null;
    String date_add = null;
    String email = null;
    String firstname = null;
    String lastname = null;
    String customer = null;
    String shop_name = null;
    String carrier_name = null;
    String cart_total = null;
    String cart_count_products = null;
    String account_registered = null;
    String phone = null;

    public AbandonedCartModel()
    {
    }

    public String getAccount_registered()
    {
        return account_registered;
    }

    /**
     * Returns id_cart converted by StringUtils.toInt, while getId_cart still gives the raw string.
     */
    public int getCardId()
    {
        return StringUtils.toInt(getId_cart());
    }

    public String getCart_count_products()
    {
        return cart_count_products;
    }

    public String getCart_total()
    {
        return cart_total;
    }

    public String getCustomer()
    {
        return customer;
    }

    public String getDate_add()
    {
        return date_add;
    }

    public String getEmail()
    {
        return email;
    }

    public String getId_cart()
    {
        return id_cart;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getShop_name()
    {
        return shop_name;
    }

    @Override
    public String toString()
    {
        return "AbandonedCartModel{"
                + "id_cart='" + id_cart + '\''
                + ", date_add='" + date_add + '\''
                + ", email='" + email + '\''
                + ", firstname='" + firstname + '\''
                + ", lastname='" + lastname + '\''
                + ", customer='" + customer + '\''
                + ", shop_name='" + shop_name + '\''
                + ", carrier_name='" + carrier_name + '\''
                + ", cart_total='" + cart_total + '\''
                + ", cart_count_products='" + cart_count_products + '\''
                + ", account_registered='" + account_registered + '\''
                + ", phone='" + phone + '\''
                + '}';
    }

    /**
     * Required by Parcelable; Android uses it to rebuild models, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<AbandonedCartModel> CREATOR = new Creator<AbandonedCartModel>() {
        public AbandonedCartModel createFromParcel(Parcel source)
        {
            return new AbandonedCartModel(source);
        }

        public AbandonedCartModel[] newArray(int size)
        {
            return new AbandonedCartModel[size];
        }
    };

    public int describeContents()
    {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(id_cart);
        out.writeString(date_add);
        out.writeString(email);
        out.writeString(firstname);
        out.writeString(lastname);
        out.writeString(customer);
        out.writeString(shop_name);
        out.writeString(carrier_name);
        out.writeString(cart_total);
        out.writeString(cart_count_products);
        out.writeString(account_registered);
        out.writeString(phone);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; null strings written there
     * come back as null.
     */
    protected AbandonedCartModel(Parcel in)
    {
        this.id_cart = in.readString();
        this.date_add = in.readString();
        this.email = in.readString();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.customer = in.readString();
        this.shop_name = in.readString();
        this.carrier_name = in.readString();
        this.cart_total = in.readString();
        this.cart_count_products = in.readString();
        this.account_registered = in.readString();
        this.phone = in.readString();
    }

}
