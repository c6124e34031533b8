package com.tordabex.widgets;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener of a list row that tells a swipe from a tap: hasDirection() is true while the
 * last gesture on the row moved farther than the touch slop. It never consumes the events.
 */
public class SwipeDetector implements View.OnTouchListener {

    private float downX;
    private float downY;
    private boolean moved;

    public boolean hasDirection() {
        return moved;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                moved = moved || Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop;
                break;
            default:
                break;
        }
        return false;
    }
}
