package com.tordabex;

import android.text.Html;

/**
 * One row of an info card (BaseFragment.createInfoRow): a title and its value. type is null for
 * plain text, or "phone_item", "email_item" or "status_item", which make the row act on its value.
 */
public class InfoItem {

    private String title;
    private String value;
    private String type;
    private boolean clickable;
    private boolean selectable;
    private boolean hasIcon;

    public InfoItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    /**
     * html: the value is HTML, as the shop sends money amounts ("&euro;12.00"); it is kept as
     * plain text.
     */
    public InfoItem(String title, String value, boolean html) {
        this(title, html && value != null ? Html.fromHtml(value).toString() : value);
    }

    public InfoItem(String title, String value, String type, boolean clickable, boolean selectable) {
        this(title, value, type, clickable, selectable, false);
    }

    public InfoItem(String title, String value, String type, boolean clickable, boolean selectable, boolean hasIcon) {
        this(title, value);
        this.type = type;
        this.clickable = clickable;
        this.selectable = selectable;
        this.hasIcon = hasIcon;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean hasIcon() {
        return hasIcon;
    }
}
