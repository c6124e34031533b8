/*
 * One editable row for a special price: price, priority, start and end dates, and a customer group
 * chosen from a spinner. setSpecial must run first, because it supplies the Special being edited
 * and the sections that map spinner positions to group ids; getSpecial and findGroups both need
 * those sections. Watchers and click handlers from SpecialTabOpenCartView_ViewBinding forward
 * edits to the change and click methods. Those methods write into the Special and notify the
 * listener of the parent ColorChangeLinearContainer, but dates are written only when they are
 * picked in the dialog.
 */
package com.tordabex.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.products.edit.presta.model.CustomerGroup;
import com.tordabex.products.edit.presta.SpecificPriceDialogFragment.CustomerGroupSpinnerAdapter;
import com.tordabex.products.barcode.ProductsPageData;
import com.tordabex.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SpecialTabOpenCartView extends LinearLayout implements DatePickerDialog.OnDateSetListener {

    private Context context;
    private Spinner groupSpinner;
    /**
     * Spinner position of the group last applied; onItemSelected treats a position equal to it as
     * no change.
     */
    public int selectedGroup;
    CustomerGroupSpinnerAdapter groupAdapter;
    private EditText priorityInput;
    private ImageButton closeButton;
    private EditText priceInput;
    private EditText dateStartInput;
    private EditText dateEndInput;
    /**
     * The Special being edited; it stays null until setSpecial runs or getSpecial creates one.
     */
    private Special special;
    private List<Special> specials;
    private List<ProductsPageData> sections;
    private View rootView;
    /**
     * Section whose groups supply the default group and map spinner positions to group ids;
     * setSpecial sets it to the key of the section it shows.
     */
    private String groupKey = "1";

    public SpecialTabOpenCartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Only notifies, because the date is stored in onDateSet rather than read back from the field.
     * The parent must be a ColorChangeLinearContainer for the cast to succeed.
     */
    protected void onDateEndChanged() {
        if (getParent() != null) {
            ((ColorChangeLinearContainer) this.getParent()).notifyChangeListener();
        }
    }

    protected void onDateStartChanged() {
        if (getParent() != null) {
            ((ColorChangeLinearContainer) this.getParent()).notifyChangeListener();
        }
    }

    protected void onPriceChanged() {
        // Runs on every text change, including setText from setSpecial, and copies the field text
        // into the Special without parsing it.
        getSpecial().price = priceInput.getText().toString();
        if (getParent() != null) {
            ((ColorChangeLinearContainer) this.getParent()).notifyChangeListener();
        }
    }

    protected void onPriorityChanged() {
        getSpecial().priority = priorityInput.getText().toString();
        if (getParent() != null) {
            ((ColorChangeLinearContainer) this.getParent()).notifyChangeListener();
        }
    }

    protected void clickDateEnd() {
        // special must already be set here. The stored string seeds the picker, and the tag tells
        // onDateSet which field to fill.
        showDatePicker(special.date_end, "end");
    }

    protected void clickDateStart() {
        showDatePicker(special.date_start, "start");
    }

    public SpecialTabOpenCartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public static class Special {
        String product_special_id = "-1";
        public String customer_group_id = "";
        String priority = "";
        String price = "";
        String date_start = "";
        String date_end = "";

        /**
         * Two specials are equal when all six string fields match; the argument must be a Special,
         * since it is cast without a check.
         */
        public boolean equals(Object o) {
            Special special = (Special) o;
            return this.product_special_id.equals(special.product_special_id) &&
                    this.customer_group_id.equals(special.customer_group_id) &&
                    this.priority.equals(special.priority) &&
                    this.price.equals(special.price) &&
                    this.date_start.equals(special.date_start) &&
                    this.date_end.equals(special.date_end);

        }
    }

    /**
     * Returns the special, creating one with the first customer group when none is set
     */
    public Special getSpecial() {
        if (special == null) {
            special = new Special();
            // Defaults to the first group of the groupKey section, so setSpecial must already have
            // supplied sections that contain that key with at least one group.
            special.customer_group_id = findGroups(groupKey).get(0).getId();
        }
        return special;
    }

    /**
     * Fills the fields from the given special
     * @param data list of sections with lists of groups
     * @param key key of the section whose groups are shown
     */
    public void setSpecial(List<ProductsPageData> data, String key, Special specialValue) {
        // Assigned before the setText calls, which fire the price and priority watchers that write
        // through getSpecial. With special still null, getSpecial would call findGroups before
        // sections is set.
        this.special = specialValue;
        priceInput.setText(special.price);
        priorityInput.setText(special.priority);
        dateStartInput.setText(DateUtils.formatDate(special.date_start));
        dateEndInput.setText(DateUtils.formatDate(special.date_end));

        sections = data;
        groupKey = key;
        List<CustomerGroup> groups = findGroups(key);
        groupAdapter = new CustomerGroupSpinnerAdapter(groups, groupSpinner);
        groupSpinner.setAdapter(groupAdapter);
        for(int i = 0; i < groups.size(); i ++) {
            // Each match sets selectedGroup before setSelection, so onItemSelected sees no change
            // for this position and neither notifies nor rewrites the group. The loop does not
            // stop early, so the last match wins; with no match, the previous selectedGroup stays.
            if(groups.get(i).getId().equals(special.customer_group_id)){
                selectedGroup = i;
                groupSpinner.setSelection(selectedGroup);
            }
        }
    }

    private void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this view makes inflate return this view, so ButterKnife binds
        // SpecialTabOpenCartView_ViewBinding with this view as both target and source.
        rootView = inflater.inflate(R.layout.item_special_opencart, this, true);
        ButterKnife.bind(rootView);
        priceInput = (EditText) rootView.findViewById(R.id.price);
        priorityInput = (EditText) rootView.findViewById(R.id.priority);
        dateStartInput = (EditText) rootView.findViewById(R.id.date_start);
        dateEndInput = (EditText) rootView.findViewById(R.id.date_end);
        groupSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                ((ViewGroup) getParent()).removeView(SpecialTabOpenCartView.this);
                if (specials != null) {
                    for (int i = 0; i < specials.size(); i++) {
                        specials.remove(special);
                    }
                }
            }
        });
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position that is already applied is ignored. The listener is notified before
                // customer_group_id changes, so a listener that reads the Special at once sees the
                // old group.
                if (selectedGroup != position) {
                    if (getParent() != null) {
                        ((ColorChangeLinearContainer) getParent()).notifyChangeListener();
                    }
                    getSpecial().customer_group_id = findGroups(groupKey).get(position).getId();
                    selectedGroup = position;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * @return groups of the section matching the key, or null if no section matches
     * @param key key of the section whose groups are needed
     */
    private List<CustomerGroup> findGroups(String key) {
        // The first section whose query equals key wins, and its products list is used as the
        // groups.
        for(int i = 0; i < sections.size(); i ++) {
            if (sections.get(i).getQuery().equals(key)) {
                return sections.get(i).getProducts();
            }
        }
        return null;
    }


    private void showDatePicker(String stringDate, String tag) {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date date = null;
        // An empty string and the all-zero date fall back to today, as does any text that fails to
        // parse as year-month-day.
        if (!TextUtils.isEmpty(stringDate) && !stringDate.equals("0000-00-00")) {
            try {
                date = new Date(sdf.parse(stringDate).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        if (date == null) {
            date = new Date();
        }

        c.setTime(date);

        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                SpecialTabOpenCartView.this, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.getDatePicker().setTag(tag);
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so 1 is added. The parts are not zero-padded, so month index
        // 2 and day 5 end in "-3-5".
        String date = year + "-" + ((monthOfYear + 1) + "") + "-"
                + dayOfMonth;

        String tag = (String) datePicker.getTag();
        // setText fires the field's watcher, which notifies the parent before the Special holds
        // the new date. An unknown tag changes nothing.
        switch (tag) {
            case "start":

                dateStartInput.setText(DateUtils.formatDate(date));
                getSpecial().date_start = date;
                break;

            case "end":
                dateEndInput.setText(DateUtils.formatDate(date));
                getSpecial().date_end = date;
                break;
        }
    }
}
