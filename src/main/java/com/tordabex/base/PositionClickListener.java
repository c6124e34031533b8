/*
 * Click listener base that keeps the list position it was created for.
 */
package com.tordabex.base;

import android.view.View;

public abstract class PositionClickListener implements View.OnClickListener {
    public int position;

    public PositionClickListener(int position) {
        this.position = position;
    }
}
