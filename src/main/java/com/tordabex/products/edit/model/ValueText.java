package com.tordabex.products.edit.model;

/**
 * An id with its display text: a language, a tax rules group, or a per-language text keyed by the
 * language id. Spinners that show the default drop-down row use toString, so it gives the text.
 */
public class ValueText {

    private String id;
    private String text;

    public ValueText(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
