/*
 * Holds the edited product's fields as strings, three per-language text lists, and the images
 * added or marked for deletion. getText and setText use the entry whose id equals languageId, so
 * the language must be set before the name or descriptions are read or written. The single-value
 * setters compare through differs and call change only on a real change, so repeating a value does
 * not fire the listener. Subclasses supply parseToJson, and they can build the per-language
 * objects with parseLanguageTextToJson.
 */
package com.tordabex.products.edit.model;

import com.tordabex.products.edit.ProductImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product being edited. Name and descriptions are kept per language (id_lang with its text);
 * the plain getters and setters work on the entry of languageId. Every setter that changes a value
 * tells the change listener, which the edit screen uses to enable Save.
 */
public abstract class Product {

    public interface ProductChangeListener {
        void onProductChanged();
    }

    protected long mId;
    protected String mStatus = "1";
    protected String mReference = "";
    protected String mEan13OrJan = "";
    protected String mUpc = "";
    protected String mIsbn = "";
    protected String mPriceTaxExcluded = "";
    /**
     * "0" is no tax.
     */
    protected String mIdTaxRulesGroup = "0";
    protected String mQuantity = "";
    /**
     * Ids of the shop images to delete, joined with commas, e.g. "12,15".
     */
    protected String mDeletedImages = "";
    protected String minimumQuantity = "";
    /**
     * Public, and also set through setLanguageId; it is the key the plain text getters and setters
     * look up.
     */
    public String languageId;

    private List<ValueText> nameList = new ArrayList<>();
    private List<ValueText> descriptionList = new ArrayList<>();
    private List<ValueText> descriptionShortList = new ArrayList<>();
    /**
     * Images picked on the device and not yet sent; the uploader empties this list.
     */
    private List<ProductImage> addedImages = new ArrayList<>();
    private ProductChangeListener changeListener;

    public void setChangeListener(ProductChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Does nothing until a listener is set, so values filled in before setChangeListener raise no
     * event.
     */
    protected void change() {
        if (changeListener != null) {
            changeListener.onProductChanged();
        }
    }

    public abstract JSONObject parseToJson();

    /**
     * {"<id_lang>": "text", ...}
     */
    protected JSONObject parseLanguageTextToJson(List<ValueText> texts) {
        JSONObject object = new JSONObject();
        for (ValueText text : texts) {
            try {
                // JSONObject.put replaces an existing key, so a later entry with the same id
                // overwrites an earlier one.
                object.put(text.getId(), text.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Returns "" when there is no entry for languageId, for example a language the product has no
     * text in yet.
     */
    private String getText(List<ValueText> texts) {
        for (ValueText text : texts) {
            if (text.getId().equals(languageId)) {
                return text.getText();
            }
        }
        return "";
    }

    /**
     * Updates the matching entry in place; an equal value returns early without calling change.
     */
    private void setText(List<ValueText> texts, String value) {
        for (ValueText text : texts) {
            if (text.getId().equals(languageId)) {
                if (!value.equals(text.getText())) {
                    text.setText(value);
                    change();
                }
                return;
            }
        }
        // No entry for this language yet, so one is appended: with languageId "2" and only a "1"
        // entry, setName adds ("2", name) and reports the change.
        texts.add(new ValueText(languageId, value));
        change();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public String getName() {
        return getText(nameList);
    }

    public void setName(String name) {
        setText(nameList, name);
    }

    public String getDescription() {
        return getText(descriptionList);
    }

    public void setDescription(String description) {
        setText(descriptionList, description);
    }

    public String getDescriptionShort() {
        return getText(descriptionShortList);
    }

    public void setDescriptionShort(String descriptionShort) {
        setText(descriptionShortList, descriptionShort);
    }

    public List<ValueText> getNameList() {
        return nameList;
    }

    public void setNameList(List<ValueText> nameList) {
        // Replaces the whole list, unlike setName, and calls no change.
        this.nameList = nameList;
    }

    public List<ValueText> getDescriptionList() {
        return descriptionList;
    }

    public void setDescriptionList(List<ValueText> descriptionList) {
        this.descriptionList = descriptionList;
    }

    public List<ValueText> getDescriptionShortList() {
        return descriptionShortList;
    }

    public void setDescriptionShortList(List<ValueText> descriptionShortList) {
        this.descriptionShortList = descriptionShortList;
    }

    private boolean differs(String oldValue, String newValue) {
        // Null-aware: null to null is no change, while null to "" counts as one.
        return oldValue == null ? newValue != null : !oldValue.equals(newValue);
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        if (differs(mStatus, status)) {
            mStatus = status;
            change();
        }
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(String reference) {
        if (differs(mReference, reference)) {
            mReference = reference;
            change();
        }
    }

    public String getEan13OrJan() {
        return mEan13OrJan;
    }

    public void setEan13OrJan(String ean13OrJan) {
        if (differs(mEan13OrJan, ean13OrJan)) {
            mEan13OrJan = ean13OrJan;
            change();
        }
    }

    public String getUpc() {
        return mUpc;
    }

    public void setUpc(String upc) {
        if (differs(mUpc, upc)) {
            mUpc = upc;
            change();
        }
    }

    public String getIsbn() {
        return mIsbn;
    }

    public void setIsbn(String isbn) {
        if (differs(mIsbn, isbn)) {
            mIsbn = isbn;
            change();
        }
    }

    public String getPriceTaxExcluded() {
        return mPriceTaxExcluded;
    }

    public void setPriceTaxExcluded(String priceTaxExcluded) {
        if (differs(mPriceTaxExcluded, priceTaxExcluded)) {
            mPriceTaxExcluded = priceTaxExcluded;
            change();
        }
    }

    public String getIdTaxRulesGroup() {
        return mIdTaxRulesGroup;
    }

    public void setIdTaxRulesGroup(String idTaxRulesGroup) {
        if (differs(mIdTaxRulesGroup, idTaxRulesGroup)) {
            mIdTaxRulesGroup = idTaxRulesGroup;
            change();
        }
    }

    public String getQuantity() {
        return mQuantity;
    }

    public void setQuantity(String quantity) {
        if (differs(mQuantity, quantity)) {
            mQuantity = quantity;
            change();
        }
    }

    public String getMinimumQuantity() {
        return minimumQuantity;
    }

    public void setMinimumQuantity(String minimumQuantity) {
        if (differs(this.minimumQuantity, minimumQuantity)) {
            this.minimumQuantity = minimumQuantity;
            change();
        }
    }

    public List<ProductImage> getAddedImages() {
        return addedImages;
    }

    public void setAddedImage(ProductImage image) {
        // Adding an image counts as a change; removeAddedImage takes one out without calling
        // change.
        addedImages.add(image);
        change();
    }

    public void removeAddedImage(ProductImage image) {
        addedImages.remove(image);
    }

    /**
     * Adds one shop image id to the list of images to delete.
     */
    public void setDeletedImages(String imageId) {
        // Adds a comma only when ids are already stored: "" and then "7" gives "7", and adding "9"
        // next gives "7,9". Repeated ids are appended again.
        mDeletedImages = mDeletedImages.isEmpty() ? imageId : mDeletedImages + "," + imageId;
        change();
    }
}
