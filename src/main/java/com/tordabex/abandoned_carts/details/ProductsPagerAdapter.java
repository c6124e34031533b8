/*
 * Pager adapter that keeps three parallel lists indexed by tab position: fragments, title string
 * resource ids and count strings. getTabView turns one position into a custom tab view with a
 * title and an optional count badge. setCount updates both the stored count and the badge already
 * attached to a live tab.
 */
package com.tordabex.abandoned_carts.details;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;

import java.util.ArrayList;
import java.util.List;

public class ProductsPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Integer> titleResIds = new ArrayList<>();
    private final List<String> counts = new ArrayList<>();
    private Activity activity;
    private TabLayout tabLayout;

    public ProductsPagerAdapter(FragmentManager fm, Activity activity, TabLayout tabLayout) {
        super(fm);
        this.activity = activity;
        this.tabLayout = tabLayout;
    }

    /**
     * All three lists grow together, so any index valid for one list is valid for the others. A
     * null count means getTabView hides the badge.
     */
    public void addFragment(Fragment fragment, int titleResId, String count) {
        fragments.add(fragment);
        titleResIds.add(titleResId);
        counts.add(count);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public View getTabView(int position) {
        // Inflated with no parent, because the TabLayout attaches the view when it is set as a
        // tab's custom view.
        View tab = LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        TextView tv = (TextView) tab.findViewById(R.id.title);
        tv.setText(activity.getResources().getString(titleResIds.get(position)));
        TextView countView = (TextView) tab.findViewById(R.id.count);
        CharSequence count = counts.get(position);

        if (count != null) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(count);
        } else {
            countView.setVisibility(View.GONE);
        }
        return tab;
    }

    /**
     * An out-of-range index is ignored. The stored count is updated first, so a later getTabView
     * shows it even when no tab or custom view exists yet. For example, setCount(0, 12) stores
     * "12" and shows it on tab 0 if that tab's custom view exists.
     */
    public void setCount(int index, int count) {
        if (index >= counts.size()) {
            return;
        }
        counts.set(index, String.valueOf(count));
        TabLayout.Tab tabAt = tabLayout.getTabAt(index);
        if (tabAt == null) {
            return;
        }
        View view = tabAt.getCustomView();
        if (view == null) {
            return;
        }
        TextView countView = (TextView) view.findViewById(R.id.count);
        countView.setVisibility(View.VISIBLE);
        countView.setText(String.valueOf(count));
    }
}
