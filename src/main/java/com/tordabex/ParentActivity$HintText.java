package com.tordabex;

import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;

/**
 * Swipe-to-refresh hint banner. hintState is 0 when hidden, 1 while the swipe hint is shown and 2
 * while refreshing.
 */
public class ParentActivity$HintText extends FrameLayout {


    /**
     * Shows refreshing hint
     */
    public void showRefreshing() {
        hintTextView.setText(getResources().getText(R.string.swipe_down_refreshing));
        setVisibility(View.VISIBLE);
        hintState = 2;
        ParentActivity.handler.postDelayed(new HintShowTask(this), 800);
    }

    /**
     * Shows swipe to refresh hint
     */
    public void showSwipeHint() {
        // Already showing: returns early so the slide-in animation does not restart.
        if (hintState == 1) return;
        hintTextView.setText(getResources().getText(R.string.swipe_down_to_refresh));
        setVisibility(View.VISIBLE);
        this.setAlpha(1f);
        float height = hintTextView.getHeight();
        hintTextView.setY(-height);
        hintTextView.animate().y(0)
                .setInterpolator(showInterpolator)
                .setDuration(200);
        hintState = 1;
    }

    /**
     * Hides swipe to refresh hint
     */
    public void hideHint(){
        // Only the swipe hint (state 1) is hidden here; the refreshing state 2 is left untouched.
        if (hintState == 1) {
            float height = hintTextView.getHeight();
            hintTextView.animate().y(-height)
                    .setInterpolator(hideInterpolator)
                    .setDuration(200)
                    .start();
            this.animate().alpha(0f).setDuration(200);
            // The 300 ms delay outlasts the 200 ms slide and fade animations.
            ParentActivity.handler.postDelayed(new HintHideTask(this), 300);
            hintState = 0;
        }
    }

    private TextView hintTextView;
    private Interpolator showInterpolator;
    private Interpolator hideInterpolator;
    /**
     * Swipe to refresh hint state
     */
    int hintState;

    protected ParentActivity$HintText() {
        super(null);
    }

    /**
     * Posted after the refreshing hint and after the hide animation; both end with the banner gone.
     */
    static class HintShowTask implements Runnable {
        private final ParentActivity$HintText hint;

        HintShowTask(ParentActivity$HintText hint) {
            this.hint = hint;
        }

        @Override
        public void run() {
            hint.setVisibility(View.GONE);
            hint.hintState = 0;
        }
    }

    static class HintHideTask extends HintShowTask {
        HintHideTask(ParentActivity$HintText hint) {
            super(hint);
        }
    }
}
