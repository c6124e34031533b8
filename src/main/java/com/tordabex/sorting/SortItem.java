/*
 * Serializable record of one sort option: a display title, an id matched against the saved sort,
 * and a direction flag.
 */
package com.tordabex.sorting;

import java.io.Serializable;

public class SortItem implements Serializable {

    String title;
    String itemId;
    // true means ascending order
    boolean selected;

    public SortItem(String title, String itemId) {
        selected = false;
        this.title = title;
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Same as setSelected(false), which by the flag's rule also means descending.
     */
    public void deselect() {
        selected = false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
