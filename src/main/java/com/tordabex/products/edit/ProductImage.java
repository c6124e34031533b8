/*
 * Holds one image's position, Uri and two flags, all private with no setters, so they stay as set
 * at construction. The three-argument constructor leaves isResized false, and the four-argument
 * one records whether the resizer wrote a compressed copy.
 */
package com.tordabex.products.edit;

import android.net.Uri;

public class ProductImage {
    private int position;
    private Uri uri;
    private boolean isRemote = false;
    private boolean isResized = false;

    ProductImage(boolean remote, int position, Uri url) {
        this.isRemote = remote;
        this.position = position;
        this.uri = url;
    }

    public int getPosition() {
        return this.position;
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean isRemote() {
        return this.isRemote;
    }

    public boolean isResized() {
        return this.isResized;
    }

    ProductImage(boolean remote, int position, Uri url, boolean resized) {
        this(remote, position, url);
        this.isResized = resized;
    }
}
