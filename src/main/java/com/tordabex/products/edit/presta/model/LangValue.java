/*
 * A Gson model of one language's text, read from {"id_lang","value"} objects. equals and hashCode
 * use only idLang, so a LangValue made from an id alone finds that language's entry in a list,
 * whatever its value.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

public class LangValue {

    @SerializedName("id_lang")
    protected String idLang;

    @SerializedName("value")
    protected String value;

    public LangValue(String idLang) {
        this.idLang = idLang;
    }

    public LangValue(String idLang, String value) {
        this.idLang = idLang;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return this.idLang.equals(((LangValue) obj).idLang);
    }

    @Override
    public int hashCode() {
        return idLang != null ? idLang.hashCode() : 0;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
