/*
 * Single callback that ColorChangeLinearContainer.notifyChangeListener fires when rows are added,
 * removed or edited.
 */
package com.tordabex.views;

public interface ChangeListener {
    void onChanged();
}
