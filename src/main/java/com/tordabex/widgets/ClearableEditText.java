/*
 * Edit field that shows a clear icon as its end compound drawable while it holds text, and empties
 * itself on a tap over that icon. A text watcher re-runs updateClearIcon after every edit.
 * onTouchEvent treats a release near the right edge as a tap on the icon only while the end
 * drawable is set, and only then consumes the event.
 */
package com.tordabex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.PelvaVel.MobileAssistant.R;

/**
 * An edit field with a clear icon at its end while it holds text; a tap on the icon empties it.
 */
public class ClearableEditText extends AppCompatEditText {

    private Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Bounds are set once here because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, draws each drawable with its current bounds.
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_clear);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Text set by the super constructor, such as from XML, arrived before the watcher existed,
        // so the first state is set here.
        updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the start, top and bottom drawables and swaps only the end one.
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release counts, so down and move events still reach the field. The hit area runs
        // from the icon's left edge to the view's right edge, padding included.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            setText("");
            // Returning true keeps the release from super.onTouchEvent.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
