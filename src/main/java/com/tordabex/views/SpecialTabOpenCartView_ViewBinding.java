/*
 * Wires the fields of SpecialTabOpenCartView to its handler methods, and can undo that once. The
 * constructor finds each required view by id in source and gives both date fields a debounced
 * click listener that opens the picker. It also adds text watchers on all four fields that call
 * the matching change method. unbind removes all of these and clears every reference.
 */
package com.tordabex.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PelvaVel.MobileAssistant.R;

public class SpecialTabOpenCartView_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks the bindings as cleared.
     */
    private SpecialTabOpenCartView target;

    private View dateStartView;
    private TextWatcher dateStartWatcher;
    private View dateEndView;
    private TextWatcher dateEndWatcher;
    private View priceView;
    private TextWatcher priceWatcher;
    private View priorityView;
    private TextWatcher priorityWatcher;

    @UiThread
    public SpecialTabOpenCartView_ViewBinding(final SpecialTabOpenCartView target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws with this description if the id is missing from source.
        view = Utils.findRequiredView(source, R.id.date_start, "method 'clickDateStart' and method 'onDateStartChanged'");
        dateStartView = view;
        // DebouncingOnClickListener suppresses rapid repeat clicks, so one tap opens one picker.
        view.setOnClickListener(new DebouncingOnClickListener(){
            @Override
            public void doClick(View view){
                target.clickDateStart();
            }
        });

        dateStartWatcher = new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3){
            }
            // onTextChanged fires on every edit, including setText calls, so the target also hears
            // programmatic changes.
            @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3){
                target.onDateStartChanged();
            }
            @Override public void afterTextChanged(Editable p0){
            }
        };
        ((TextView) view).addTextChangedListener(dateStartWatcher);

        view = Utils.findRequiredView(source, R.id.date_end, "method 'clickDateEnd' and method 'onDateEndChanged'");
        dateEndView = view;
        view.setOnClickListener(new DebouncingOnClickListener(){
            @Override
            public void doClick(View view){
                target.clickDateEnd();
            }
        });

        dateEndWatcher = new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3){
            }
            @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3){
                target.onDateEndChanged();
            }
            @Override public void afterTextChanged(Editable p0){
            }
        };
        ((TextView) view).addTextChangedListener(dateEndWatcher);

        // Price and priority get only a watcher and no click listener.
        view = Utils.findRequiredView(source, R.id.price, "method 'onPriceChanged'");
        priceView = view;
        priceWatcher = new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3){
            }
            @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3){
                target.onPriceChanged();
            }
            @Override public void afterTextChanged(Editable p0){
            }
        };
        ((TextView) view).addTextChangedListener(priceWatcher);
        view = Utils.findRequiredView(source, R.id.priority, "method 'onPriorityChanged'");
        priorityView = view;
        priorityWatcher = new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3){
            }
            @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3){
                target.onPriorityChanged();
            }
            @Override public void afterTextChanged(Editable p0){
            }
        };
        ((TextView) view).addTextChangedListener(priorityWatcher);
    }

    @Override
    @CallSuper public void unbind() {
        SpecialTabOpenCartView target = this.target;
        // A second unbind throws here, because target is cleared before any listener is removed.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Listeners are removed from the views before the references to them are dropped. Price
        // and priority had no click listener to clear.
        dateStartView.setOnClickListener(null);
        ((TextView) dateStartView).removeTextChangedListener(dateStartWatcher);
        dateStartWatcher = null;
        dateStartView = null;
        dateEndView.setOnClickListener(null);
        ((TextView) dateEndView).removeTextChangedListener(dateEndWatcher);
        dateEndWatcher = null;
        dateEndView = null;
        ((TextView) priceView).removeTextChangedListener(priceWatcher);
        priceWatcher = null;
        priceView = null;
        ((TextView) priorityView).removeTextChangedListener(priorityWatcher);
        priorityWatcher = null;
        priorityView = null;
    }
}
