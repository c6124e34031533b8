/*
 * Backs the order screen's ViewPager with three parallel lists, holding fragments, title resource
 * ids and count strings, all indexed by tab position. addTab appends to all three, so they always
 * stay the same length. createTabView builds a tab's custom view from a title and optional count.
 * updateTabCount stores a new count and writes it into that tab's custom view when the TabLayout
 * has one.
 */
package com.tordabex.orders.details2;

import android.content.Context;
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
import timber.log.Timber;

public class OrderTabsAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Integer> tabTitleResIds = new ArrayList<>();
    private final List<String> tabCounts = new ArrayList<>();
    private Context context;
    private TabLayout tabLayout;

    OrderTabsAdapter(FragmentManager fm, Context context, TabLayout tabLayout) {
        super(fm);
        this.context = context;
        this.tabLayout = tabLayout;
    }

    /**
     * A null count means the tab's count label is hidden when its view is created.
     */
    void addTab(Fragment fragment, int tabTitleResId, String count) {
        fragments.add(fragment);
        tabTitleResIds.add(tabTitleResId);
        tabCounts.add(count);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    View createTabView(int tabPosition) {
        // Inflated without a parent; the TabLayout attaches it when it is set as the tab's custom
        // view.
        View v = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(context.getResources().getString(tabTitleResIds.get(tabPosition)));

        TextView count = (TextView) v.findViewById(R.id.count);
        String strCount = tabCounts.get(tabPosition);
        if (strCount != null) {
            count.setVisibility(View.VISIBLE);
            count.setText(strCount);
        } else {
            count.setVisibility(View.GONE);
        }

        return v;
    }

    void updateTabCount(int position, int cnt) {
        // Positions past the last added tab are ignored.
        if (position >= tabCounts.size()) {
            return;
        }
        Timber.i("updateCount: " + cnt);
        // Storing the count also makes any later createTabView for this position show it.
        tabCounts.set(position, String.valueOf(cnt));
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (null == tab) {
            return;
        }
        View tabView = tab.getCustomView();
        if (null == tabView) {
            return;
        }
        TextView count = (TextView) tabView.findViewById(R.id.count);
        // The label is made visible on every update, so a count of 0 shows "0" rather than hiding.
        count.setVisibility(View.VISIBLE);
        count.setText(String.valueOf(cnt));
    }
}
