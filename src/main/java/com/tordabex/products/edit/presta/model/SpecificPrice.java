/*
 * Models one specific-price rule, with its currency, country, group, customer, date range, price,
 * discount, reduction type, tax and starting quantity, as Gson-mapped fields.
 * ProductPresta.parseToJson serializes a list of these under "specific_price". Amounts and ids are
 * kept as strings, and dates are nullable Long values. equals and hashCode cover all thirteen
 * fields, and ProductPresta.removeSpecificPrice depends on that to find a rule.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

public class SpecificPrice {

    /**
     * Starts as "-1" and has no setter in this class, so only Gson deserialization or a subclass
     * changes it.
     */
    @SerializedName("id_specific_price")
    protected String mIdSpecificPrice="-1";
    @SerializedName("id_currency")
    protected String mCurrencyId="0";
    @SerializedName("id_country")
    protected String mCountryId="0";
    @SerializedName("id_group")
    protected String mGroupId="0";
    @SerializedName("id_customer")
    protected String mIdCutomer="1";
    /**
     * Both dates default to null. Under Gson's default settings, null fields are left out of the
     * serialized JSON.
     */
    @SerializedName("data_from")
    protected Long mDateFrom;
    @SerializedName("data_to")
    protected Long mDateTo;
    @SerializedName("price")
    protected String mPrice="0.000000";
    @SerializedName("discount")
    protected String mDiscount="0.00000";
    /**
     * Defaults to "amount"; the string is stored as given, without checking.
     */
    @SerializedName("reduction_type")
    protected String mReductionType = "amount";


    @SerializedName("tax")
    protected String mTaxId = "0";
    @SerializedName("starting_at")
    protected String mStartingAt = "1";

    /**
     * Included in equals and hashCode, so two rules match only if Customer.equals holds for these
     * objects.
     */
    @SerializedName("customer")
    private Customer mCustomer;


    public String getCountryId() {
        return mCountryId;
    }

    public String getCurrencyId() {
        return mCurrencyId;
    }

    public Customer getCustomer() {
        return mCustomer;
    }

    public Long getDateFrom() {
        return mDateFrom;
    }

    public Long getDateTo() {
        return mDateTo;
    }

    public String getDiscount() {
        return mDiscount;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getReductionType() {
        return mReductionType;
    }

    public String getStartingAt() {
        return mStartingAt;
    }

    public void setStartingAt(String startingAt) {
        mStartingAt = startingAt;
    }

    public String getTaxId() {
        return mTaxId;
    }

    public void setCountryId(String countryId) {
        mCountryId = countryId;
    }

    public void setCurrencyId(String currencyId) {
        mCurrencyId = currencyId;
    }

    public void setCustomer(Customer customer) {
        mCustomer = customer;
    }

    public void setDateFrom(Long dateFrom) {
        mDateFrom = dateFrom;
    }

    public void setDateTo(Long dateTo) {
        mDateTo = dateTo;
    }

    public void setDiscount(String discount) {
        mDiscount = discount;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public void setReductionType(String reductionType) {
        mReductionType = reductionType;
    }

    public void setTaxId(String taxId) {
        mTaxId = taxId;
    }

    /**
     * Lists every field except mIdSpecificPrice, so two rules that differ only by id print the
     * same.
     */
    @Override
    public String toString() {
        return "SpecificPrice{" +
                "mCurrencyId='" + mCurrencyId + '\'' +
                ", mCountryId='" + mCountryId + '\'' +
                ", mGroupId='" + mGroupId + '\'' +
                ", mIdCutomer='" + mIdCutomer + '\'' +
                ", mDateFrom='" + mDateFrom + '\'' +
                ", mDateTo='" + mDateTo + '\'' +
                ", mPrice='" + mPrice + '\'' +
                ", mDiscount='" + mDiscount + '\'' +
                ", mReductionType='" + mReductionType + '\'' +
                ", mTaxId='" + mTaxId + '\'' +
                ", mStartingAt='" + mStartingAt + '\'' +
                ", mCustomers=" + mCustomer +
                '}';
    }

    /**
     * Requires the exact class, so a subclass instance never equals a SpecificPrice. Each field
     * comparison treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SpecificPrice.class != o.getClass()) return false;

        SpecificPrice that = (SpecificPrice) o;

        if (mIdSpecificPrice != null ? !mIdSpecificPrice.equals(that.mIdSpecificPrice) : that.mIdSpecificPrice != null)
            return false;
        if (mCurrencyId != null ? !mCurrencyId.equals(that.mCurrencyId) : that.mCurrencyId != null)
            return false;
        if (mCountryId != null ? !mCountryId.equals(that.mCountryId) : that.mCountryId != null)
            return false;
        if (mGroupId != null ? !mGroupId.equals(that.mGroupId) : that.mGroupId != null)
            return false;
        if (mCustomer != null ? !mCustomer.equals(that.mCustomer) : that.mCustomer != null)
            return false;
        if (mIdCutomer != null ? !mIdCutomer.equals(that.mIdCutomer) : that.mIdCutomer != null)
            return false;
        if (mDateFrom != null ? !mDateFrom.equals(that.mDateFrom) : that.mDateFrom != null)
            return false;
        if (mDateTo != null ? !mDateTo.equals(that.mDateTo) : that.mDateTo != null) return false;
        if (mPrice != null ? !mPrice.equals(that.mPrice) : that.mPrice != null) return false;
        if (mDiscount != null ? !mDiscount.equals(that.mDiscount) : that.mDiscount != null)
            return false;
        if (mReductionType != null ? !mReductionType.equals(that.mReductionType) : that.mReductionType != null)
            return false;
        if (mTaxId != null ? !mTaxId.equals(that.mTaxId) : that.mTaxId != null) return false;
        return mStartingAt != null ? mStartingAt.equals(that.mStartingAt) : that.mStartingAt == null;
    }

    /**
     * Folds the same fields as equals, in the same order, as result = 31 * result + fieldHash,
     * with null counted as 0. For example, if only mIdSpecificPrice and mCurrencyId were non-null
     * with hashes h1 and h2, and the later fields were null, the result would be (31*h1 + h2)
     * times 31 to the eleventh power. Because the fields match equals, equal rules always give
     * equal hashes.
     */
    @Override
    public int hashCode() {
        int result = mIdSpecificPrice != null ? mIdSpecificPrice.hashCode() : 0;
        result = 31 * result + (mCurrencyId != null ? mCurrencyId.hashCode() : 0);
        result = 31 * result + (mCountryId != null ? mCountryId.hashCode() : 0);
        result = 31 * result + (mGroupId != null ? mGroupId.hashCode() : 0);
        result = 31 * result + (mCustomer != null ? mCustomer.hashCode() : 0);
        result = 31 * result + (mIdCutomer != null ? mIdCutomer.hashCode() : 0);
        result = 31 * result + (mDateFrom != null ? mDateFrom.hashCode() : 0);
        result = 31 * result + (mDateTo != null ? mDateTo.hashCode() : 0);
        result = 31 * result + (mPrice != null ? mPrice.hashCode() : 0);
        result = 31 * result + (mDiscount != null ? mDiscount.hashCode() : 0);
        result = 31 * result + (mReductionType != null ? mReductionType.hashCode() : 0);
        result = 31 * result + (mTaxId != null ? mTaxId.hashCode() : 0);
        result = 31 * result + (mStartingAt != null ? mStartingAt.hashCode() : 0);
        return result;
    }
}
