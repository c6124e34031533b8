/*
 * A titled section whose body can be hidden or shown by tapping its header. Construction inflates
 * a header-plus-container layout into this view, then onFinishInflate moves the children declared
 * in XML into that container. The open or closed state is stored in shared preferences under a key
 * built from the current connection id and the section title, so each section keeps its own state
 * per connection. Every refresh applies the state to the container and the icon and then writes it
 * back.
 */
package com.tordabex.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;

public class CollapseContainer extends RelativeLayout {

    private LinearLayout containerLayout;
    private boolean expanded = false;
    private View sectionExpandIcon;
    private SharedPreferences prefs;
    private String title = "";

    public CollapseContainer(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each pass moves the view at index 1 into containerLayout until getChildAt returns null;
        // only the view at index 0, which init inflated, stays a direct child.
        while (true) {
            View v = this.getChildAt(1);
            if (v == null) {
                break;
            } else {
                this.removeView(v);
                containerLayout.addView(v);
            }
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.collapse_container, this, true);

        TextView sectionTitle = (TextView) v.findViewById(R.id.title);
        sectionTitle.setText(title);

        View sectionTitleLayout = v.findViewById(R.id.main_section_title);
        containerLayout = (LinearLayout) v.findViewById(R.id.container);
        sectionExpandIcon = v.findViewById(R.id.section_main_expand_collapse_icon);

        // Skipped in the layout editor, where prefs stays null; refresh writes to prefs, so it is
        // only called inside this branch.
        if (!this.isInEditMode()) {

            prefs = MainApp.getInstance().getSharedPreferences("collapse_conteiner", Context.MODE_PRIVATE);
            // Key example: connection id 7 and title "Prices" give "7_Prices"; a key that is not
            // stored yet reads as false.
            expanded = prefs.getBoolean(MainApp.getInstance().getCurrentConnection().id + "_" + title, false);

            refresh();

            sectionTitleLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = !expanded;
                    refresh();
                }
            });
        }
    }

    public CollapseContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CollapseContainer, 0, 0);
        // the first styleable attribute holds the section title
        title = typedArray.getString(0);
        typedArray.recycle();
        // init runs after the title is read because it shows the title and builds the preference
        // key from it.
        init(context);
    }

    public CollapseContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * When expanded is true the container is hidden and the expand icon is shown; false shows the
     * container with the collapse icon. The state is then saved, so a toggle from the header click
     * persists.
     */
    private void refresh() {
        if (expanded) {
            containerLayout.setVisibility(GONE);
            sectionExpandIcon.setBackgroundResource(R.drawable.ic_expand_grey600);
        } else {
            containerLayout.setVisibility(VISIBLE);
            sectionExpandIcon.setBackgroundResource(R.drawable.ic_collapse_grey600);
        }

        prefs.edit().putBoolean(MainApp.getInstance().getCurrentConnection().id + "_" + title, expanded).apply();
    }
}
