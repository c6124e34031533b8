package com.tordabex.widgets;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * SlidingPaneLayout whose left pane cross-fades between two views as it slides: when the left
 * pane (the first child) is a ViewGroup with exactly two children, the first is the collapsed
 * view, shown while the pane is closed, and the second the full view, shown while it is open.
 * A listener set with setPanelSlideListener still gets every callback.
 */
public class CrossFadeSlidingPaneLayout extends SlidingPaneLayout {

    private PanelSlideListener panelSlideListener;

    public CrossFadeSlidingPaneLayout(Context context) {
        super(context);
        init();
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                crossFade(slideOffset);
                if (panelSlideListener != null) {
                    panelSlideListener.onPanelSlide(panel, slideOffset);
                }
            }

            @Override
            public void onPanelOpened(View panel) {
                crossFade(1f);
                if (panelSlideListener != null) {
                    panelSlideListener.onPanelOpened(panel);
                }
            }

            @Override
            public void onPanelClosed(View panel) {
                crossFade(0f);
                if (panelSlideListener != null) {
                    panelSlideListener.onPanelClosed(panel);
                }
            }
        });
    }

    @Override
    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        crossFade(isOpen() ? 1f : 0f);
    }

    /**
     * openness: 0 closed, 1 open.
     */
    private void crossFade(float openness) {
        View leftPane = getChildAt(0);
        if (!(leftPane instanceof ViewGroup) || ((ViewGroup) leftPane).getChildCount() != 2) {
            return;
        }
        View collapsed = ((ViewGroup) leftPane).getChildAt(0);
        View full = ((ViewGroup) leftPane).getChildAt(1);
        collapsed.setAlpha(1f - openness);
        full.setAlpha(openness);
        collapsed.setVisibility(openness < 1f ? VISIBLE : INVISIBLE);
        full.setVisibility(openness > 0f ? VISIBLE : INVISIBLE);
    }
}
