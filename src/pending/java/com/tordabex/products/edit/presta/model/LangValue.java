package com.tordabex.products.edit.presta.model;

import b.c.e.x.c_2;

/**
 * Equality compares idLang only, so list lookups find a language's entry whatever its value.
 */
public class LangValue {

    @c_2("id_lang")
    protected String idLang;

    @c_2("value")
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
        return super.hashCode();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
