package com.tordabex.orders;

/**
 * An order status in a choice list: its code and name, and whether it is ticked.
 */
public class StatusModel {

    public String code;
    private String name;
    private boolean selected;

    public StatusModel(String code, String name, boolean selected) {
        this.code = code;
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
