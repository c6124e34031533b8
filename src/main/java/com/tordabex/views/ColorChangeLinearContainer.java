/*
 * A list container that stripes its rows, giving every second row the special_list_color_change
 * background and the others white. Adding a row colors only the new child, while removing one
 * recolors all remaining rows by index. Both then fire the optional ChangeListener, which rows
 * also trigger when their own fields change.
 */
package com.tordabex.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.PelvaVel.MobileAssistant.R;

/**
 * Alternates the background colors of its children and notifies a listener when its content changes
 */
public class ColorChangeLinearContainer extends LinearLayout {
    private ChangeListener changeListener;

    public ColorChangeLinearContainer(Context context) {
        super(context);
    }

    /**
     * Does nothing when no listener is set.
     */
    public void notifyChangeListener() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);

        // The count already includes the new child, so the first child (count 1) is white and the
        // second (count 2) gets the special color. Only this one-argument overload is overridden,
        // so the other addView overloads neither color nor notify.
        if (getChildCount() % 2 == 0) {
            child.setBackgroundResource(R.color.special_list_color_change);
        } else {
            child.setBackgroundResource(R.color.white);
        }

        notifyChangeListener();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);

        // Every remaining child is recolored because removal shifts later rows up by one; odd
        // indexes match addView's even counts (index 1 is the second row). Each child must be a
        // SpecialTabOpenCartView or a LinearLayout, or the cast fails.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SpecialTabOpenCartView) {
                SpecialTabOpenCartView child = (SpecialTabOpenCartView) getChildAt(i);
                if (i % 2 == 1) {
                    child.setBackgroundResource(R.color.special_list_color_change);
                } else {
                    child.setBackgroundResource(R.color.white);
                }
            } else {
                LinearLayout child = (LinearLayout) getChildAt(i);
                if (i % 2 == 1) {
                    child.setBackgroundResource(R.color.special_list_color_change);
                } else {
                    child.setBackgroundResource(R.color.white);
                }
            }

        }

        notifyChangeListener();
    }

    /**
     * When this container has childs, they should notify when something was changed inside them
     */
    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    public ColorChangeLinearContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorChangeLinearContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
