/*
 * Holds an item for a detail screen and binds it once a view exists: setItem binds immediately if
 * the view is present, otherwise onViewCreated binds the stored item later.
 */
package com.tordabex.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

public abstract class ObjectDetailFragment extends BaseDetailFragment {

    protected Object item;

    public void setItem(Object item) {
        this.item = item;
        if (this.getView() != null) {
            this.bindItem(this.item);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (item != null) {
            this.bindItem(this.item);
        }
    }

    abstract protected void bindItem(Object item);
}
