package com.tordabex.products.edit.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What the edit screen loads for one product: the product itself, its images on the shop, the
 * shop's languages and tax rules groups, and the shop's limits. Subclasses read it from the reply.
 */
public abstract class EditObject {

    protected Product mProduct;
    protected List<ImageModel> mImages = new ArrayList<>();
    protected int mMultistoreEnabled;
    /**
     * 0 means no limit.
     */
    protected int mMaxFileUploadInBytes;
    private List<ValueText> languages = new ArrayList<>();
    private List<ValueText> taxRules = new ArrayList<>();

    public EditObject() {
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product product) {
        mProduct = product;
    }

    public List<ImageModel> getImages() {
        return mImages;
    }

    public int getMultistoreEnabled() {
        return mMultistoreEnabled;
    }

    public long getMaxFileUploadInBytes() {
        return mMaxFileUploadInBytes;
    }

    /**
     * The language list keeps its identity, because the language spinner's adapter holds the first
     * list it was given; a new load refills that same list.
     */
    public List<ValueText> getLanguages() {
        return languages;
    }

    public void setLanguages(List<ValueText> languages) {
        this.languages.clear();
        this.languages.addAll(languages);
    }

    public List<ValueText> getTaxRules() {
        return taxRules;
    }

    public void setTaxRules(List<ValueText> taxRules) {
        this.taxRules.clear();
        this.taxRules.addAll(taxRules);
    }

    public abstract void parseData(JSONObject object);
}
