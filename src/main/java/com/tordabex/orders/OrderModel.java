/*
 * Holds one order as a set of strings and gives them to the UI through getters that choose between
 * alternative source fields, such as pr_qty over count_prods or store_group_name over shop_name.
 * The model can be passed between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor move thirteen strings in one fixed order, and CREATOR rebuilds the
 * object from them. firstname and lastname are left out of the parcel, equals, hashCode and
 * toString, so a rebuilt order reports its name from customer alone.
 */
package com.tordabex.orders;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

import com.tordabex.utils.StringUtils;
import com.google.gson.annotations.SerializedName;

public class OrderModel implements Parcelable {

    /**
     * The first five fields and shop_name start as empty strings and the rest start as null, which
     * is why the getters below guard some fields against null and others against emptiness too.
     */
    private String id_order = "";
    private String firstname = "";
    private String lastname = "";
    private String customer = "";
    private String total_paid = "";
    private String ord_status = null;
    private String status_code = null;
    private String date_add = null;
    private String count_prods = null;
    private String order_number = null;
    private String shop_name = "";
    private String store_group_name = null;
    private String pr_qty = null;
    private String ord_status_code = null;
    /**
     * Gson fills this field from the JSON key customer_email rather than from the field name.
     */
    @SerializedName("customer_email")
    private String mCustomerEmail;

    /**
     * Prefers pr_qty, then count_prods, skipping null or empty values, and falls back to "0"; e.g.
     * pr_qty "" with count_prods "3" gives "3", and both null gives "0".
     */
    public String getCount_prods() {
        if (pr_qty != null && !pr_qty.isEmpty()) {
            return pr_qty;
        } else if (count_prods != null && !count_prods.isEmpty()) {
            return count_prods;
        } else {
            return "0";
        }
    }

    /**
     * Joins the names with a space only when both are non-empty, e.g. firstname "X" and lastname
     * "Y" give "X Y"; if either is missing, customer is returned as is, which may be empty or
     * null.
     */
    public String getCustomer() {
        if (!TextUtils.isEmpty(firstname) && !TextUtils.isEmpty(lastname)) {
            return firstname + " " + lastname;
        } else {
            return customer;
        }
    }

    public String getCustomerEmail() {
        return mCustomerEmail;
    }

    public String getDate_add() {
        return date_add;
    }

    public String getId_order() {
        return id_order;
    }

    public String getOrd_status() {
        return ord_status;
    }

    /**
     * Converts id_order through StringUtils.toInt; equals compares the string form, not this
     * number.
     */
    public int getOrderId() {
        return StringUtils.toInt(id_order);
    }

    public String getOrder_number() {
        return order_number;
    }

    /**
     * Any non-null store_group_name wins, even an empty one; shop_name is used only when it is
     * null.
     */
    public String getShop_name() {
        return (store_group_name != null) ? store_group_name : shop_name;
    }

    public String getStatus_code() {
        // status_code is used when it is non-empty; otherwise ord_status_code is returned, which
        // may be null.
        return (status_code != null && !status_code.isEmpty()) ? status_code : ord_status_code;
    }

    public String getTotal_paid() {
        // total_paid can become null through the Parcel constructor; the getter replaces it with
        // an empty string and stores that, so later equals and hashCode calls see "" instead of
        // null.
        if (total_paid == null) {
            total_paid = "";
        }
        return total_paid;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setOrd_status(String ord_status) {

        this.ord_status = ord_status;
    }

    public void setStatus_code(String status_code) {

        this.status_code = status_code;
    }

    /**
     * Only id_order is set here, e.g. 42 becomes "42"; every other field keeps its declared
     * default.
     */
    public OrderModel(int orderId) {
        this.id_order = String.valueOf(orderId);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrderModel)) {
            return false;
        }
        OrderModel that = (OrderModel) o;
        // Each field is checked in two steps: both non-null and different fails, then exactly one
        // null fails, so two nulls count as equal; the instanceof test above already rejects null.
        if (this.id_order != null && that.id_order != null && !this.id_order.equals(that.id_order))
            return false;
        if ((this.id_order == null && that.id_order != null) || (this.id_order != null && that.id_order == null))
            return false;
        if (this.customer != null && that.customer != null && !this.customer.equals(that.customer))
            return false;
        if ((this.customer == null && that.customer != null) || (this.customer != null && that.customer == null))
            return false;
        if (this.total_paid != null && that.total_paid != null && !this.total_paid.equals(that.total_paid))
            return false;
        if ((this.total_paid == null && that.total_paid != null) || (this.total_paid != null && that.total_paid == null))
            return false;
        if (this.ord_status != null && that.ord_status != null && !this.ord_status.equals(that.ord_status))
            return false;
        if ((this.ord_status == null && that.ord_status != null) || (this.ord_status != null && that.ord_status == null))
            return false;
        if (this.status_code != null && that.status_code != null && !this.status_code.equals(that.status_code))
            return false;
        if ((this.status_code == null && that.status_code != null) || (this.status_code != null && that.status_code == null))
            return false;
        if (this.date_add != null && that.date_add != null && !this.date_add.equals(that.date_add))
            return false;
        if ((this.date_add == null && that.date_add != null) || (this.date_add != null && that.date_add == null))
            return false;
        if (this.count_prods != null && that.count_prods != null && !this.count_prods.equals(that.count_prods))
            return false;
        if ((this.count_prods == null && that.count_prods != null) || (this.count_prods != null && that.count_prods == null))
            return false;
        if (this.order_number != null && that.order_number != null && !this.order_number.equals(that.order_number))
            return false;
        if ((this.order_number == null && that.order_number != null) || (this.order_number != null && that.order_number == null))
            return false;
        if (this.shop_name != null && that.shop_name != null && !this.shop_name.equals(that.shop_name))
            return false;
        if ((this.shop_name == null && that.shop_name != null) || (this.shop_name != null && that.shop_name == null))
            return false;
        if (this.store_group_name != null && that.store_group_name != null && !this.store_group_name.equals(that.store_group_name))
            return false;
        if ((this.store_group_name == null && that.store_group_name != null) || (this.store_group_name != null && that.store_group_name == null))
            return false;
        if (this.pr_qty != null && that.pr_qty != null && !this.pr_qty.equals(that.pr_qty))
            return false;
        if ((this.pr_qty == null && that.pr_qty != null) || (this.pr_qty != null && that.pr_qty == null))
            return false;
        if (this.ord_status_code != null && that.ord_status_code != null && !this.ord_status_code.equals(that.ord_status_code))
            return false;
        if ((this.ord_status_code == null && that.ord_status_code != null) || (this.ord_status_code != null && that.ord_status_code == null))
            return false;
        if (this.mCustomerEmail != null && that.mCustomerEmail != null && !this.mCustomerEmail.equals(that.mCustomerEmail))
            return false;
        if ((this.mCustomerEmail == null && that.mCustomerEmail != null) || (this.mCustomerEmail != null && that.mCustomerEmail == null))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal orders hash alike.
        return Arrays.hashCode(new Object[]{id_order, customer, total_paid, ord_status, status_code,
                date_add, count_prods, order_number, shop_name, store_group_name, pr_qty,
                ord_status_code, mCustomerEmail});
    }

    @Override
    public String toString() {
        // Lists the same thirteen fields that are parceled, without firstname or lastname.
        return "OrderModel{" +
                "id_order='" + id_order + '\'' +
                ", customer='" + customer + '\'' +
                ", total_paid='" + total_paid + '\'' +
                ", ord_status='" + ord_status + '\'' +
                ", status_code='" + status_code + '\'' +
                ", date_add='" + date_add + '\'' +
                ", count_prods='" + count_prods + '\'' +
                ", order_number='" + order_number + '\'' +
                ", shop_name='" + shop_name + '\'' +
                ", store_group_name='" + store_group_name + '\'' +
                ", pr_qty='" + pr_qty + '\'' +
                ", ord_status_code='" + ord_status_code + '\'' +
                ", mCustomerEmail='" + mCustomerEmail + '\'' +
                '}';
    }

    /**
     * Returns 0 because only strings are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field; a
        // new field has to be added at the same position in both.
        dest.writeString(id_order);
        dest.writeString(customer);
        dest.writeString(total_paid);
        dest.writeString(ord_status);
        dest.writeString(status_code);
        dest.writeString(date_add);
        dest.writeString(count_prods);
        dest.writeString(order_number);
        dest.writeString(shop_name);
        dest.writeString(store_group_name);
        dest.writeString(pr_qty);
        dest.writeString(ord_status_code);
        dest.writeString(mCustomerEmail);
    }

    /**
     * Reads back in writeToParcel order; a field written as null comes back null, so fields with
     * "" defaults can be null after a round trip.
     */
    private OrderModel(Parcel in) {
        id_order = in.readString();
        customer = in.readString();
        total_paid = in.readString();
        ord_status = in.readString();
        status_code = in.readString();
        date_add = in.readString();
        count_prods = in.readString();
        order_number = in.readString();
        shop_name = in.readString();
        store_group_name = in.readString();
        pr_qty = in.readString();
        ord_status_code = in.readString();
        mCustomerEmail = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild orders and arrays of orders from a Parcel.
     */
    public static final Creator<OrderModel> CREATOR = new Creator<OrderModel>() {
        public OrderModel createFromParcel(Parcel in) {
            return new OrderModel(in);
        }

        public OrderModel[] newArray(int size) {
            return new OrderModel[size];
        }
    };
}
