package com.tordabex.ui.detail;

import com.tordabex.ui.BaseLoader;

public abstract class BaseDetailLoader extends BaseLoader {

    protected int customerId;

    /**
     * Session key of the connection the item was loaded with; a new session means a reload.
     */
    protected String cachedSession;

    public BaseDetailLoader(DetailView view) {
        super(view);
    }

    /**
     * Customer of the loaded item. BaseDetailFragment opens customer details only when this id is
     * above 0.
     */
    public int getCustomerId() {
        return customerId;
    }
}
