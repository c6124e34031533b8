/*
 * Abstract base for detail screens; adds nothing to BaseFragment.
 */
package com.tordabex.base;

public abstract class BaseDetailFragment extends BaseFragment {

    public BaseDetailFragment() {
    }
}
