/*
 * CoordinatorLayout behavior for a LinearLayout that hides the bottom bar, the fab and the
 * add-product button when content scrolls down, and brings them back on scroll up. It reacts to
 * vertical nested scrolls in two callbacks: one uses the consumed distance and the other uses the
 * pending delta with a 5-pixel threshold. Each callback looks up its views by id in the
 * coordinator. The animating flag, set by the animation listeners in hide, stops a second hide
 * from starting while one is running; show is not gated by it.
 */
package com.tordabex.views;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.ParentActivity;

public class LinearLayoutBehavior extends CoordinatorLayout.Behavior<LinearLayout> {
    /**
     * One interpolator instance shared by all animations of all instances.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    /**
     * True from the start of a hide animation until it ends or is cancelled.
     */
    private boolean animating = false;

    public LinearLayoutBehavior() {
        super();
    }

    public LinearLayoutBehavior(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * Slides the view 50 px down while fading it out, then marks it INVISIBLE when the animation
     * ends so it stops taking touches. A cancelled hide leaves the view VISIBLE but still clears
     * animating.
     */
    private void hide(final View target) {
        if (target == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(target).translationY(50).alpha(0).
                    setInterpolator(interpolator).withLayer().setListener(new ViewPropertyAnimatorListener() {
                public void onAnimationCancel(View view) {
                    animating = false;
                }

                public void onAnimationEnd(View view) {
                    animating = false;
                    view.setVisibility(View.INVISIBLE);
                }

                public void onAnimationStart(View view) {
                    animating = true;
                }
            }).start();
        } else {
            // Older platforms use the fab_out view animation for 200 ms instead, which does not
            // move the view's real position.
            Animation anim = AnimationUtils.loadAnimation(target.getContext(), R.anim.fab_out);
            anim.setInterpolator(interpolator);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    target.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            target.startAnimation(anim);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Accepting vertical scrolls is what makes the coordinator deliver the nested-scroll calls
        // below. The axes must equal vertical exactly; otherwise super decides.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target,
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // bottom_bar_layout and addProductButton must exist in the coordinator, since both are
        // read without null checks; fab may be missing.
        View bottomBarLayout = coordinatorLayout.findViewById(R.id.bottom_bar_layout);
        View fab = coordinatorLayout.findViewById(R.id.fab);
        View addProductButton = coordinatorLayout.findViewById(R.id.addProductButton);
        // Positive dyConsumed means the content scrolled toward its end; a hide starts only when
        // none is already running.
        if (dyConsumed > 0 && !animating && bottomBarLayout.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            hide(bottomBarLayout);
            if (fab != null && fab.getVisibility() == View.VISIBLE) {
                hide(fab);
            }
            if (addProductButton.getVisibility() == View.VISIBLE) {
                hide(addProductButton);
            }
        } else
        if (dyConsumed < 0 && bottomBarLayout.getVisibility() != View.VISIBLE) {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            show(bottomBarLayout);
            show(fab);
            // The add-product button returns only on the productsFragment screen and only when its
            // tag is true. The tag must be a Boolean, because it is unboxed here.
            if (ParentActivity.dashboardFragmentTag.equals("productsFragment") && (boolean)addProductButton.getTag())
            show(addProductButton);
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);

        View bottomBar = coordinatorLayout.findViewById(R.id.bottom_bar);
        View fab = coordinatorLayout.findViewById(R.id.fab);
        View addProductButton = coordinatorLayout.findViewById(R.id.addProductButton);
        // dy is the distance about to be scrolled, and values within 5 px either way change
        // nothing. For example, dy 3 leaves everything as it is, while dy 12 starts the hide.
        if (dy > 5 && !animating && bottomBar.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            hide(bottomBar);
            if (fab != null && fab.getVisibility() == View.VISIBLE) {
                hide(fab);
            }
            if (addProductButton != null && addProductButton.getVisibility() == View.VISIBLE) {
                hide(addProductButton);
            }
        } else if (dy < -5 && bottomBar.getVisibility() != View.VISIBLE) {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            show(bottomBar);
            show(fab);
            // Unlike onNestedScroll, a missing button or a null or non-Boolean tag here just skips
            // showing it.
            if (ParentActivity.dashboardFragmentTag.equals("productsFragment") && addProductButton != null
                    && Boolean.TRUE.equals(addProductButton.getTag())) {
                show(addProductButton);
            }
        }
    }

    /**
     * Makes the view VISIBLE before animating so the motion can be seen, then animates
     * translation, scale and alpha back to their resting values. Clearing the listener keeps the
     * onAnimationEnd of an earlier hide from setting the view INVISIBLE again.
     */
    private void show(final View target) {

        if (target == null) {
            return;
        }

        target.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(target).translationY(0).scaleX(1).scaleY(1).alpha(1).
                    setInterpolator(interpolator).withLayer().setListener(null).start();
        } else {
            Animation anim = AnimationUtils.loadAnimation(target.getContext(), R.anim.fab_in);
            anim.setDuration(200);
            anim.setInterpolator(interpolator);
            target.startAnimation(anim);
        }
    }
}
