/*
 * Holds the product and the reference lists for the Presta edit form, filled by parseData from one
 * module JSON response. parseData writes the product fields only when "product" is an object whose
 * "name" is not an array. It then reads images, languages, tax rules and optional lists of
 * countries, currencies, customer groups and manufacturers. Tax rules, countries, currencies,
 * manufacturers and each language's customer groups get an extra entry with id "0" at index 0.
 * Only the image list is written to a Parcel.
 */
package com.tordabex.products.edit.presta.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.products.edit.model.EditObject;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.model.ValueText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Структура модели представления товара
 */

public class EditObjectPresta extends EditObject implements Parcelable {

    /**
     * Null until parseData sees "manufacturers" or getManufacturers first runs; after parsing,
     * index 0 is the "none" entry with id "0".
     */
    @SerializedName("manufacturers")
    protected List<Manufacturer> mManufacturers;

    @SerializedName("countries")
    protected List<Country> mCountries;

    @SerializedName("currencies")
    protected List<Currency> mCurrencies;

    /**
     * One entry per language. After parseData, each entry's list starts with the "all groups"
     * entry with id "0".
     */
    @SerializedName("customer_groups")
    protected List<CustomerGroups> mCustomerGroups;


    /**
     * Every list stays null here until parseData fills it.
     */
    public EditObjectPresta() {

    }

    /**
     * The cast assumes the product set on this object is a ProductPresta, as PrestaProductEditor
     * sets it.
     */
    @Override
    public ProductPresta getProduct() {
        return (ProductPresta) super.getProduct();
    }

    /**
     * Null when the response had no "countries"; otherwise index 0 is the "all countries" entry
     * with id "0".
     */
    public List<Country> getCountries() {
        return mCountries;
    }

    /**
     * Null when the response had no "currencies"; otherwise index 0 is the "all currencies" entry
     * with id "0".
     */
    public List<Currency> getCurrencies() {
        return mCurrencies;
    }

    /**
     * indexOf uses CustomerGroups.equals, so the lookup is by language id alone. With languageId
     * "2" and entries for "1" and "2", it returns the second entry's list. The product's
     * languageId must match a parsed "id_lang", because indexOf gives -1 otherwise and get(-1)
     * throws.
     */
    public List<CustomerGroup> getCustomerGroups() {
        return mCustomerGroups.get(mCustomerGroups.indexOf(new CustomerGroups(getProduct().languageId))).getCustomerGroups();
    }

    /**
     * Lazily gives an empty list when nothing was parsed. parseData later installs a new list, not
     * this one, so a reference taken earlier does not see parsed manufacturers.
     */
    public List<Manufacturer> getManufacturers() {
        if (mManufacturers == null) {
            mManufacturers = new ArrayList<>();
        }
        return mManufacturers;
    }

    @Override
    public void parseData(JSONObject object) {
        // One Gson instance maps every nested object below: specific prices, language values,
        // images, countries, currencies, groups and manufacturers.
        Gson mapper = new Gson();

        //  данные по конкретному продукту
        JSONObject productData = object.optJSONObject("product");
        // An array in "name" skips every product field below. When the block runs, "name",
        // "description" and "description_short" must be JSON objects, since keys() is called on
        // each without a null check.
        if (productData != null && productData.optJSONArray("name") == null) {
            //  ID
            mProduct.setId(productData.optInt("id_product"));
            //  заголовок
            JSONObject obj = productData.optJSONObject("name");
            // Each key and value pair becomes one ValueText, in the object's iteration order. For
            // example {"1":"Shirt","2":"Hemd"} gives [("1","Shirt"),("2","Hemd")].
            Iterator<String> iterator = obj.keys();
            List<ValueText> list = new ArrayList<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = obj.optString(key);
                ValueText pair = new ValueText(key, value);
                list.add(pair);
            }
            mProduct.setNameList(list);
            //  полное описание
            obj = productData.optJSONObject("description");
            iterator = obj.keys();
            list = new ArrayList<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = obj.optString(key);
                ValueText pair = new ValueText(key, value);
                list.add(pair);
            }
            mProduct.setDescriptionList(list);
            //  краткое описание
            obj = productData.optJSONObject("description_short");
            iterator = obj.keys();
            list = new ArrayList<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = obj.optString(key);
                ValueText pair = new ValueText(key, value);
                list.add(pair);
            }
            mProduct.setDescriptionShortList(list);
            //  статус
            mProduct.setStatus(productData.optString("status"));
            //  артикул
            mProduct.setReference(productData.optString("reference"));
            //  ean13/jan
            mProduct.setEan13OrJan(productData.optString("ean"));
            //  upc
            mProduct.setUpc(productData.optString("upc"));
            //  цена без налога
            mProduct.setPriceTaxExcluded(productData.optString("price_tax_excluded"));
            //  id налога
            mProduct.setIdTaxRulesGroup(productData.optString("id_tax_rules_group"));
            //  количество
            mProduct.setQuantity(productData.optString("quantity"));
            // ISBN
            mProduct.setIsbn(productData.optString("isbn"));

            // These two go through getProduct(), the ProductPresta cast of mProduct, because the
            // setters are called on that type.
            getProduct().setCostPriceTaxExcluded(productData.optString("cost_price"));
            getProduct().setIdManufacturer(productData.optString("id_manufacturer"));

            // The image list is reset only inside this block. The "images" loop below appends to
            // mImages, so it needs mImages to have been set here or earlier.
            mImages = new ArrayList<>();

            // Priorities keep the order of the JSON array, read as strings.
            if (productData.has("priority_management")) {
                JSONArray array = productData.optJSONArray("priority_management");
                List<String> priorityList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    priorityList.add(array.optString(i));
                }
                getProduct().setPriorityManagement(priorityList);
            }

            // Gson maps each array element to a SpecificPrice. If "specific_price" is not an
            // array, getJSONArray throws, the error is printed, and the product's specific prices
            // stay as they were.
            if (productData.has("specific_price")) {
                try {
                    JSONArray array = productData.getJSONArray("specific_price");

                    List<SpecificPrice> list1 = new ArrayList<>();
                    int L = array.length();
                    for (int i = 0; i < L; i++) {
                        JSONObject object1 = array.optJSONObject(i);
                        SpecificPrice specificPrice = mapper.fromJson(object1.toString(), SpecificPrice.class);

                        list1.add(specificPrice);
                    }
                    getProduct().setSpecificPrices(list1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Each of the three lists is cleared and then refilled from an array of
            // {"id_lang","value"} objects, so parsing twice does not duplicate entries. A
            // non-object element becomes the string "null", which Gson maps to a null entry.
            if (productData.has("seo")) {
                JSONObject seoObject = productData.optJSONObject("seo");
                JSONArray titles = seoObject.optJSONArray("meta_title");
                JSONArray descriptions = seoObject.optJSONArray("meta_description");
                JSONArray urls = seoObject.optJSONArray("friendly_url");

                getProduct().getMetaTitleFull().clear();

                for (int i = 0; i < titles.length(); i++) {
                    JSONObject object1 = titles.optJSONObject(i);
                    LangValue langValue = mapper.fromJson(String.valueOf(object1), LangValue.class);
                    getProduct().getMetaTitleFull().add(langValue);
                }

                getProduct().getMetaDescriptionFull().clear();

                for (int i = 0; i < descriptions.length(); i++) {
                    JSONObject object1 = descriptions.optJSONObject(i);
                    LangValue langValue = mapper.fromJson(String.valueOf(object1), LangValue.class);
                    getProduct().getMetaDescriptionFull().add(langValue);
                }

                getProduct().getFriendlyUrlFull().clear();

                for (int i = 0; i < urls.length(); i++) {
                    JSONObject object1 = urls.optJSONObject(i);
                    LangValue langValue = mapper.fromJson(String.valueOf(object1), LangValue.class);
                    getProduct().getFriendlyUrlFull().add(langValue);
                }
            }

            // In-stock and out-of-stock labels are rebuilt the same way as the SEO lists: cleared,
            // then filled from per-language objects.
            if (productData.has("availability_preferences")) {
                JSONObject availabilityPreferences = productData.optJSONObject("availability_preferences");
                JSONArray is_stocks = availabilityPreferences.optJSONArray("in_stock");
                JSONArray out_of_stocks = availabilityPreferences.optJSONArray("out_of_stock");

                getProduct().getInStockFull().clear();

                for (int i = 0; i < is_stocks.length(); i++) {
                    JSONObject object1 = is_stocks.optJSONObject(i);
                    LangValue langValue = mapper.fromJson(String.valueOf(object1), LangValue.class);
                    getProduct().getInStockFull().add(langValue);
                }

                getProduct().getOutOfStockFull().clear();

                for (int i = 0; i < out_of_stocks.length(); i++) {
                    JSONObject object1 = out_of_stocks.optJSONObject(i);
                    LangValue langValue = mapper.fromJson(String.valueOf(object1), LangValue.class);
                    getProduct().getOutOfStockFull().add(langValue);
                }

                // optLong gives 0 when "availability_date" is missing.
                getProduct().setAvailabilityDate(availabilityPreferences.optLong("availability_date"));
                getProduct().setAvailableForOrder(availabilityPreferences.optString("available_for_order"));
            }

            // These two are set whether or not the optional blocks above were present; optString
            // gives "" for a missing key.
            getProduct().setMinimumQuantity(productData.optString("minimum_quantity"));
            getProduct().setHasCombination(productData.optString("has_combinations"));

        }

        // Images are appended to mImages in array order.
        if (object.has("images")) {
            JSONArray array = object.optJSONArray("images");

            for (int i = 0; i < array.length(); i++) {
                JSONObject object1 = array.optJSONObject(i);
                ImageModel imageModel = mapper.fromJson(object1.toString(), ImageModel.class);
                mImages.add(imageModel);
            }
        }

        //  мультимагазинность
        mMultistoreEnabled = object.optInt("multistore_enabled");

        // максимальный размер одного файла, разрешенный для загрузки
        mMaxFileUploadInBytes = object.optInt("max_file_upload_in_bytes");
        //  заполняем список языков
        JSONObject obj = object.optJSONObject("languages");
        // The response must carry a "languages" object, since keys() is called on it without a
        // null check. fillForm defaults to the first pair in this list.
        Iterator<String> keys = obj.keys();
        List<ValueText> data = new ArrayList<>();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = obj.optString(key);
            ValueText pair = new ValueText(key, value);
            data.add(pair);
        }
        setLanguages(data);

        //  список правил для налога
        JSONArray array = object.optJSONArray("tax_rules_groups");
        // The response must carry a "tax_rules_groups" array, since length() is called on it
        // without a null check.
        List<ValueText> rules = new ArrayList<>();
        // The "no tax" entry with id "0" goes first, so server entry i lands at index i+1. For
        // example server ids ["3"] give ["0","3"], and a product with group "3" selects index 1.
        rules.add(new ValueText("0", MainApp.getInstance().getResources().getString(R.string.no_tax)));
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj1;
            try {
                // Each element is parsed again from its string form. An element that is not a JSON
                // object throws, is printed and skipped, and the remaining elements are still
                // added.
                obj1 = new JSONObject(array.get(i).toString());
                ValueText vt = new ValueText(obj1.optString("id_tax_rules_group"), obj1.optString("name"));
                rules.add(vt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setTaxRules(rules);

        // The "all countries" entry with id "0" leads the list. mCountries is replaced only after
        // every element is read, so on a JSONException the old list stays.
        if (object.has("countries")) {
            List<Country> list1 = new ArrayList<>();
            list1.add(new Country("0", MainApp.getInstance().getResources().getString(R.string.all_countries)));
            try {
                JSONArray array1 = object.getJSONArray("countries");
                int L = array1.length();
                for (int i = 0; i < L; i++) {
                    JSONObject object1 = array1.optJSONObject(i);
                    Country country = mapper.fromJson(object1.toString(), Country.class);

                    list1.add(country);
                }
                mCountries = list1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Built like the countries list: the "all currencies" entry with id "0" comes first, and
        // the field is replaced only after a full read.
        if (object.has("currencies")) {
            List<Currency> list1 = new ArrayList<>();
            list1.add(new Currency("0", MainApp.getInstance().getResources().getString(R.string.all_currencies)));
            try {
                JSONArray array1 = object.getJSONArray("currencies");
                int L = array1.length();
                for (int i = 0; i < L; i++) {
                    JSONObject object1 = array1.optJSONObject(i);
                    Currency currency = mapper.fromJson(object1.toString(), Currency.class);

                    list1.add(currency);
                }
                mCurrencies = list1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (object.has("customer_groups")) {

            try {
                JSONArray array1 = object.getJSONArray("customer_groups");
                List<CustomerGroups> list1 = new ArrayList<>();
                int L = array1.length();
                for (int i = 0; i < L; i++) {
                    JSONObject object1 = array1.optJSONObject(i);
                    CustomerGroups customerGroups = mapper.fromJson(object1.toString(), CustomerGroups.class);
                    list1.add(customerGroups);
                }
                // The field is set before the loop below. That loop changes the lists inside the
                // stored entries, putting the "all groups" entry at index 0 of every language's
                // list.
                mCustomerGroups = list1;
                L = list1.size();
                for (int i = 0; i < L; ++i) {
                    mCustomerGroups.get(i).getCustomerGroups().add(0, new CustomerGroup("0", MainApp.getInstance().getResources().getString(R.string.all_groups)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (object.has("manufacturers")) {

            try {
                JSONArray array1 = object.getJSONArray("manufacturers");
                List<Manufacturer> list1 = new ArrayList<>();

                int L = array1.length();

                for (int i = 0; i < L; i++) {
                    JSONObject object1 = array1.optJSONObject(i);
                    Manufacturer manufacturer = mapper.fromJson(object1.toString(), Manufacturer.class);
                    list1.add(manufacturer);
                }

                mManufacturers = list1;
                // The "none" entry with id "0" is inserted at index 0 after all parsed
                // manufacturers, so the parsed ones shift up by one.
                mManufacturers.add(0, new Manufacturer("0", MainApp.getInstance().getResources().getString(R.string.none)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only images go into the Parcel. Product, languages, tax rules and the other lists are
        // not written, so an object rebuilt from a Parcel holds only images.
        dest.writeTypedList(mImages);
    }

    protected EditObjectPresta(Parcel in) {
        // Reads back the single typed list that writeToParcel writes.
        mImages = in.createTypedArrayList(ImageModel.CREATOR);
    }

    public static final Creator<EditObjectPresta> CREATOR = new Creator<EditObjectPresta>() {
        @Override
        public EditObjectPresta createFromParcel(Parcel source) {
            return new EditObjectPresta(source);
        }

        @Override
        public EditObjectPresta[] newArray(int size) {
            return new EditObjectPresta[size];
        }
    };
}
