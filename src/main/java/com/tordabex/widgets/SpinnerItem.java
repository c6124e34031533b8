package com.tordabex.widgets;

/**
 * One spinner entry: the label shown (toString, as ArrayAdapter shows it) and the value behind
 * it, such as a status code or a connection id. In the store groups spinner isShop marks a shop,
 * which SpinnerItemAdapter indents under its group.
 */
public class SpinnerItem {

    private final String name;
    private final String value;
    private final boolean isShop;

    public SpinnerItem(String name, String value) {
        this(name, value, false);
    }

    public SpinnerItem(String name, int value) {
        this(name, String.valueOf(value), false);
    }

    public SpinnerItem(String name, String value, boolean isShop) {
        this.name = name;
        this.value = value;
        this.isShop = isShop;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isShop() {
        return isShop;
    }

    @Override
    public String toString() {
        return name;
    }
}
