/*
 * Holds one customer, as Gson maps it from the store's JSON in the presenter and as it travels
 * between screens in a Parcel; every field is a string. The adapter reads it through getters that
 * supply display fallbacks: a name built from first and last name when no full name is set, and
 * "0" when no order count is given.
 */
package com.tordabex.customers.list;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordabex.utils.StringUtils;

public class CustomerModel implements Parcelable {

    public String id_customer = null;
    private String entity_id = null;
    private String email = null;
    private String date_add = null;
    private String total_orders = null;
    private String full_name = "";
    private String firstname = "";
    private String lastname = "";

    /**
     * Builds a model that carries only the id, as used to open details from a push; the other
     * fields keep their initial values.
     */
    public CustomerModel(int customerId) {
        this.id_customer = String.valueOf(customerId);
    }

    /**
     * Two models are equal when each field pair is both null or equal strings; one null against
     * one non-null is unequal, and any non-CustomerModel, null included, gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomerModel)) {
            return false;
        }
        CustomerModel that = (CustomerModel) o;
        if (this.id_customer != null && that.id_customer != null && !this.id_customer.equals(that.id_customer)) {
            return false;
        }
        if (this.id_customer == null && that.id_customer != null || this.id_customer != null && that.id_customer == null) {
            return false;
        }
        if (this.entity_id != null && that.entity_id != null && !this.entity_id.equals(that.entity_id)) {
            return false;
        }
        if (this.entity_id == null && that.entity_id != null || this.entity_id != null && that.entity_id == null) {
            return false;
        }
        if (this.email != null && that.email != null && !this.email.equals(that.email)) {
            return false;
        }
        if (this.email == null && that.email != null || this.email != null && that.email == null) {
            return false;
        }
        if (this.date_add != null && that.date_add != null && !this.date_add.equals(that.date_add)) {
            return false;
        }
        if (this.date_add == null && that.date_add != null || this.date_add != null && that.date_add == null) {
            return false;
        }
        if (this.firstname != null && that.firstname != null && !this.firstname.equals(that.firstname)) {
            return false;
        }
        if (this.firstname == null && that.firstname != null || this.firstname != null && that.firstname == null) {
            return false;
        }
        if (this.date_add != null && that.date_add != null && !this.date_add.equals(that.date_add)) {
            return false;
        }
        if (this.date_add == null && that.date_add != null || this.date_add != null && that.date_add == null) {
            return false;
        }
        if (this.lastname != null && that.lastname != null && !this.lastname.equals(that.lastname)) {
            return false;
        }
        if (this.lastname == null && that.lastname != null || this.lastname != null && that.lastname == null) {
            return false;
        }
        if (this.total_orders != null && that.total_orders != null && !this.total_orders.equals(that.total_orders)) {
            return false;
        }
        if (this.total_orders == null && that.total_orders != null || this.total_orders != null && that.total_orders == null) {
            return false;
        }
        if (this.full_name != null && that.full_name != null && !this.full_name.equals(that.full_name)) {
            return false;
        }
        if (this.full_name == null && that.full_name != null || this.full_name != null && that.full_name == null) {
            return false;
        }
        return true;
    }

    /**
     * Gives the id as a number, which the adapter compares against a pending selected id.
     */
    int getCustomerId() {
        return StringUtils.toInt(id_customer);
    }

    public String getDate_add() {
        return date_add;
    }

    public String getEmail() {
        return email;
    }

    public String getId_customer() {
        return id_customer;
    }

    /**
     * A non-empty full_name wins; otherwise e.g. firstname "Ann" and lastname "Lee" give "Ann
     * Lee", and an empty firstname gives the last name alone.
     */
    public String getName() {
        if (full_name != null && !full_name.isEmpty()) {
            return full_name;
        } else {
            return (TextUtils.isEmpty(firstname) ? "" : firstname + " ") + lastname;
        }
    }

    /**
     * A null or empty count reads as "0".
     */
    String getTotal_orders() {
        return TextUtils.isEmpty(total_orders) ? "0" : total_orders;
    }

    public void setDate_add(String date_add) {
        this.date_add = date_add;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eight strings in a fixed order that the Parcel constructor below must read back
     * in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id_customer);
        dest.writeString(entity_id);
        dest.writeString(email);
        dest.writeString(date_add);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(total_orders);
        dest.writeString(full_name);
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them; changing one order without the
     * other shifts every value.
     */
    protected CustomerModel(Parcel in) {
        id_customer = in.readString();
        entity_id = in.readString();
        email = in.readString();
        date_add = in.readString();
        firstname = in.readString();
        lastname = in.readString();
        total_orders = in.readString();
        full_name = in.readString();
    }

    /**
     * Android uses this creator to rebuild models and arrays of them from a Parcel.
     */
    public static final Creator<CustomerModel> CREATOR = new Creator<CustomerModel>() {
        @Override
        public CustomerModel createFromParcel(Parcel source) {
            return new CustomerModel(source);
        }

        @Override
        public CustomerModel[] newArray(int size) {
            return new CustomerModel[size];
        }
    };
}
