/*
 * Holds one editable product for a PrestaShop-style back office. It adds per-language SEO and
 * stock-message texts, cost price, manufacturer, priority order and specific-price rules to the
 * inherited Product fields. Each per-language getter and setter looks up the LangValue for the
 * inherited languageId. A setter appends an entry when that language has none; otherwise it
 * replaces the text and calls change() only when the text differs. parseToJson builds the JSON
 * body from both layers, converting lists through Gson. The Parcel form carries only the scalar
 * fields and priority list.
 */
package com.tordabex.products.edit.presta.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import com.tordabex.products.edit.model.Product;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPresta extends Product implements Parcelable {

    /**
     * Each of these lists holds at most one LangValue per language. Lookups call indexOf with a
     * LangValue built from languageId alone, so a match depends on LangValue equality for that id.
     */
    @SerializedName("meta_title")
    protected List<LangValue> mMetaTitle = new ArrayList<>();
    @SerializedName("friendly_url")
    protected List<LangValue> mFriendlyUrl = new ArrayList<>();
    @SerializedName("meta_description")
    protected List<LangValue> mMetaDescription = new ArrayList<>();
    @SerializedName("in_stock")
    protected List<LangValue> mInStock = new ArrayList<>();

    @SerializedName("out_of_stock")
    protected List<LangValue> mOutOfStock = new ArrayList<>();
    @SerializedName("priority_management")
    List<String> mPriorityManagement;
    @SerializedName("available_for_order")
    protected String mAvailableForOrder = "0";
    /**
     * Written to JSON unchanged by parseToJson; this class does not convert it.
     */
    @SerializedName("availability_date")
    protected long mAvailabilityDate;
    @SerializedName("cost_price")
    protected String mCostPriceTaxExcluded = "0.000000";
    @SerializedName("id_manufacturer")
    protected String idManufacturer = "0";
    @SerializedName("apply_to_all")
    protected int applyToAll = 0;
    /**
     * Kept as a string flag; isHasCombination treats only "1" as true.
     */
    @SerializedName("has_combination")
    protected String hasCombination = "0";
    List<SpecificPrice> mSpecificPrices = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    public ProductPresta() {

    }


    public long getAvailabilityDate() {
        return mAvailabilityDate;
    }

    public String getAvailableForOrder() {
        return mAvailableForOrder;
    }


    public String getCostPriceTaxExcluded() {
        return mCostPriceTaxExcluded;
    }

    public String getFriendlyUrl() {
        // Returns "" when the current language has no entry; an existing entry may still return
        // null. The getters for in-stock, meta description, meta title and out-of-stock texts use
        // the same lookup.
        if(getFriendlyUrlFull().indexOf(new LangValue(languageId))==-1)return "";
        return getFriendlyUrlFull().get(getFriendlyUrlFull().indexOf(new LangValue(languageId))).getValue();
    }

    public List<LangValue> getFriendlyUrlFull() {
        return mFriendlyUrl;
    }

    public String getIdManufacturer() {
        return idManufacturer;
    }

    public String getInStock() {
        if(getInStockFull().indexOf(new LangValue(languageId))==-1)return "";
        return getInStockFull().get(getInStockFull().indexOf(new LangValue(languageId))).getValue();
    }

    public List<LangValue> getInStockFull() {
        return mInStock;
    }

    public String getMetaDescription() {
        if(getMetaDescriptionFull().indexOf(new LangValue(languageId))==-1)return "";
        return getMetaDescriptionFull().get(getMetaDescriptionFull().indexOf(new LangValue(languageId))).getValue();
    }

    public List<LangValue> getMetaDescriptionFull() {
        return mMetaDescription;
    }

    public String getMetaTitle() {
        if(getMetaTitleFull().indexOf(new LangValue(languageId))==-1)return "";
        return getMetaTitleFull().get(getMetaTitleFull().indexOf(new LangValue(languageId))).getValue();
    }

    public List<LangValue> getMetaTitleFull() {
        return mMetaTitle;
    }

    public String getOutOfStock() {
        if(getOutOfStockFull().indexOf(new LangValue(languageId))==-1)return "";
        return getOutOfStockFull().get(getOutOfStockFull().indexOf(new LangValue(languageId))).getValue();
    }

    public List<LangValue> getOutOfStockFull() {
        return mOutOfStock;
    }

    /**
     * Lazily creates a five-slot default list on first read. setPriorityManagement(int, String)
     * reads through this getter, so indexes 0 to 4 exist even if nothing was set.
     */
    public List<String> getPriorityManagement() {
        if(mPriorityManagement==null){
            mPriorityManagement = new ArrayList<>();
            mPriorityManagement.add("id_customer");
            mPriorityManagement.add("id_shop");
            mPriorityManagement.add("id_shop");
            mPriorityManagement.add("id_shop");
            mPriorityManagement.add("id_shop");
        }
        return mPriorityManagement;
    }

    public List<SpecificPrice> getSpecificPrices() {
        if(mSpecificPrices==null){
            mSpecificPrices = new ArrayList<>();
        }
        return mSpecificPrices;
    }

    /**
     * Exact string match: "1" gives true, while "01" or "true" give false.
     */
    public boolean isHasCombination() {
        return hasCombination.equals("1");
    }

    /**
     * Combines Product fields with this class's fields into one request object. SEO texts go under
     * "seo", and stock messages go under "availability_preferences".
     */
    @Override
    public JSONObject parseToJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A product whose id is not above 0, such as a new one, is sent without "product_id".
            if(mId>0){
                jsonObject.put("product_id", mId);
            }
            jsonObject.put("name", parseLanguageTextToJson(getNameList()));
            jsonObject.put("description", parseLanguageTextToJson(getDescriptionList()));
            jsonObject.put("description_short", parseLanguageTextToJson(getDescriptionShortList()));
            jsonObject.put("status", mStatus);
            jsonObject.put("reference", mReference);
            jsonObject.put("ean", mEan13OrJan);
            jsonObject.put("upc", mUpc);
            jsonObject.put("isbn", mIsbn);
            jsonObject.put("price_tax_excluded", mPriceTaxExcluded);
            jsonObject.put("id_tax_rules_group", mIdTaxRulesGroup);
            jsonObject.put("quantity", mQuantity);
            jsonObject.put("deleted_images", mDeletedImages);
            jsonObject.put("cost_price", mCostPriceTaxExcluded);
            jsonObject.put("id_manufacturer", idManufacturer);

            jsonObject.put("apply_to_all", applyToAll);

            // Gson writes the list as a JSON string, which is then parsed into a JSONArray so that
            // it nests inside the org.json object.
            Type type = new TypeToken<List<SpecificPrice>>(){}.getType();
            Gson mapper = new Gson();
            String jsonSpecificPrice = mapper.toJson(mSpecificPrices, type);
            jsonObject.put("specific_price", new JSONArray(jsonSpecificPrice));




            JSONObject seo = new JSONObject();
            Type typeMates = new TypeToken<List<LangValue>>(){}.getType();

            String jsonMate = mapper.toJson(mMetaTitle, typeMates);
            seo.put("meta_title", new JSONArray(jsonMate));

            String jsonMateDesc = mapper.toJson(mMetaDescription, typeMates);
            seo.put("meta_description", new JSONArray(jsonMateDesc));

            String jsonFriendlyUrl = mapper.toJson(mFriendlyUrl, typeMates);
            seo.put("friendly_url", new JSONArray(jsonFriendlyUrl));

            jsonObject.put("seo", seo);

            JSONObject availabilityPreference = new JSONObject();
            String jsonInStock = mapper.toJson(mInStock, typeMates);
            availabilityPreference.put("in_stock", new JSONArray(jsonInStock));

            String jsonOutOfStock = mapper.toJson(mOutOfStock, typeMates);
            availabilityPreference.put("out_of_stock", new JSONArray(jsonOutOfStock));

            jsonObject.put("availability_preferences", availabilityPreference);


            type = new TypeToken<List<String>>(){}.getType();
            // The priority list is sent only if it is not null. A product whose getter was never
            // called and whose list was never set omits the key.
            if (mPriorityManagement != null) {
                jsonObject.put("priority_management", new JSONArray(mapper.toJson(mPriorityManagement, type)));
            }

            jsonObject.put("minimum_quantity",minimumQuantity);

            jsonObject.put("availability_date", mAvailabilityDate);
            jsonObject.put("available_for_order", mAvailableForOrder);

        } catch (JSONException e) {
            // On a JSONException, the keys added before the failure stay in the returned object.
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * indexOf uses SpecificPrice.equals, which compares every field, so the first rule equal in
     * all fields is removed.
     */
    public void removeSpecificPrice(SpecificPrice specificPrice) {
        mSpecificPrices.remove(mSpecificPrices.indexOf(specificPrice));
        change();
    }

    /**
     * Calls change() even when the value is unchanged, unlike the guarded setters below.
     */
    public void setApplyToAll(int applyToAll) {
        this.applyToAll = applyToAll;
        change();
    }

    public void setAvailabilityDate(long availabilityDate) {
        if(mAvailabilityDate!= availabilityDate){
            mAvailabilityDate = availabilityDate;
            change();
        }
    }

    public void setAvailableForOrder(String availableForOrder) {
        if(!mAvailableForOrder.equals(availableForOrder)) {
            mAvailableForOrder = availableForOrder;
            change();
        }
    }

    public void setCostPriceTaxExcluded(String costPriceTaxExcluded) {
        mCostPriceTaxExcluded = costPriceTaxExcluded;
        change();
    }

    /**
     * Adding an entry for a language that has none does not call change(). Only replacing a
     * differing or null value calls it.
     */
    public void setFriendlyUrl(String friendlyUrl) {
        if(mFriendlyUrl.indexOf(new LangValue(languageId))==-1){
            mFriendlyUrl.add(new LangValue(languageId, friendlyUrl));
        }else {
            // A null existing value counts as a change, as in setInStock and setOutOfStock.
            if (mFriendlyUrl.get(mFriendlyUrl.indexOf(new LangValue(languageId))).getValue() == null || !mFriendlyUrl.get(mFriendlyUrl.indexOf(new LangValue(languageId))).getValue().equals(friendlyUrl)) {
                LangValue value = mFriendlyUrl.get(mFriendlyUrl.indexOf(new LangValue(languageId)));
                change();
                value.setValue(friendlyUrl);
            }
        }
    }

    /**
     * Does not call change().
     */
    public void setHasCombination(String hasCombination) {
        this.hasCombination = hasCombination;
    }

    public void setIdManufacturer(String idManufacturer) {
        if(!this.idManufacturer.equals(idManufacturer)) {
            this.idManufacturer = idManufacturer;
            change();
        }
    }

    /**
     * Follows the same add-or-replace pattern as setFriendlyUrl.
     */
    public void setInStock(String inStock) {
        if(mInStock.indexOf(new LangValue(languageId))==-1){
            mInStock.add(new LangValue(languageId, inStock));
        }else {
            if (mInStock.get(mInStock.indexOf(new LangValue(languageId))).getValue() == null || !mInStock.get(mInStock.indexOf(new LangValue(languageId))).getValue().equals(inStock)) {
                LangValue value = mInStock.get(mInStock.indexOf(new LangValue(languageId)));
                change();
                value.setValue(inStock);
            }
        }
    }

    /**
     * Follows the same add-or-replace pattern as setFriendlyUrl.
     */
    public void setMetaDescription(String metaDescription) {
        if(mMetaDescription.indexOf(new LangValue(languageId))==-1){
            mMetaDescription.add(new LangValue(languageId, metaDescription));
        }else {
            if (mMetaDescription.get(mMetaDescription.indexOf(new LangValue(languageId))).getValue() == null || !mMetaDescription.get(mMetaDescription.indexOf(new LangValue(languageId))).getValue().equals(metaDescription)) {
                LangValue value = mMetaDescription.get(mMetaDescription.indexOf(new LangValue(languageId)));
                change();
                value.setValue(metaDescription);
            }
        }
    }

    /**
     * Follows the same add-or-replace pattern as setFriendlyUrl.
     */
    public void setMetaTitle(String metaTitle) {
        if(mMetaTitle.indexOf(new LangValue(languageId))==-1){
            mMetaTitle.add(new LangValue(languageId, metaTitle));
        }else {
            if (mMetaTitle.get(mMetaTitle.indexOf(new LangValue(languageId))).getValue() == null || !mMetaTitle.get(mMetaTitle.indexOf(new LangValue(languageId))).getValue().equals(metaTitle)) {
                LangValue value = mMetaTitle.get(mMetaTitle.indexOf(new LangValue(languageId)));
                change();
                value.setValue(metaTitle);
            }
        }
    }

    /**
     * Follows the same add-or-replace pattern as setFriendlyUrl.
     */
    public void setOutOfStock(String outOfStock) {
        if(mOutOfStock.indexOf(new LangValue(languageId))==-1){
            mOutOfStock.add(new LangValue(languageId, outOfStock));
        }else {
            if (mOutOfStock.get(mOutOfStock.indexOf(new LangValue(languageId))).getValue() == null || !mOutOfStock.get(mOutOfStock.indexOf(new LangValue(languageId))).getValue().equals(outOfStock)) {
                LangValue value = mOutOfStock.get(mOutOfStock.indexOf(new LangValue(languageId)));
                change();
                value.setValue(outOfStock);
            }
        }
    }

    /**
     * Stores the given reference without calling change(). Passing null brings back the defaults
     * on the next getPriorityManagement call.
     */
    public void setPriorityManagement(List<String> priorityManagement) {
        this.mPriorityManagement = priorityManagement;
    }

    /**
     * Adds through getSpecificPrices, so a null list is recreated before the rule is appended.
     */
    public void setSpecificPrice(SpecificPrice specificPrice) {
        getSpecificPrices().add(specificPrice);
        change();
    }

    /**
     * Stores the reference without calling change(); a null list is recreated on the next
     * getSpecificPrices call.
     */
    public void setSpecificPrices(List<SpecificPrice> specificPrices) {
        mSpecificPrices = specificPrices;
    }

    /**
     * Only these seven fields and the product id are written. The read order in the Parcel
     * constructor must match this write order exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mId);
        dest.writeLong(this.mAvailabilityDate);
        dest.writeString(this.mAvailableForOrder);
        dest.writeString(this.mCostPriceTaxExcluded);
        dest.writeString(this.idManufacturer);
        dest.writeStringList(this.mPriorityManagement);
        dest.writeInt(this.applyToAll);
        dest.writeString(this.hasCombination);
    }

    /**
     * Fields not read here keep their initializers, so every per-language list and the specific
     * prices start empty. A list written as null comes back as null from createStringArrayList.
     */
    protected ProductPresta(Parcel in) {
        this.mId = in.readLong();
        this.mAvailabilityDate = in.readLong();
        this.mAvailableForOrder = in.readString();
        this.mCostPriceTaxExcluded = in.readString();
        this.idManufacturer = in.readString();
        this.mPriorityManagement = in.createStringArrayList();
        this.applyToAll = in.readInt();
        this.hasCombination = in.readString();
    }

    /**
     * Android finds this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ProductPresta> CREATOR = new Parcelable.Creator<ProductPresta>() {
        @Override
        public ProductPresta createFromParcel(Parcel source) {
            return new ProductPresta(source);
        }

        @Override
        public ProductPresta[] newArray(int size) {
            return new ProductPresta[size];
        }
    };

    /**
     * Reads through getPriorityManagement so the default slots exist. position must be below the
     * list size, and change() is called only when the stored value differs.
     */
    public void setPriorityManagement(int position, String value) {
        if(!getPriorityManagement().get(position).equals(value)) {
            getPriorityManagement().set(position, value);
            change();
        }
    }
}
