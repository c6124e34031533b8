/*
 * Base for detail screens. It takes the toolbar, empty view, progress container and name view from
 * an already inflated view, sets up the action bar for one-pane or two-pane layouts, and opens the
 * linked customer when the name is tapped. A BaseDetailLoader set by a subclass supplies the
 * customer id, and its task is cancelled in onStop. Subclasses must assign view before this
 * onCreateView runs and must implement bind for the item shown.
 */
package com.tordabex.ui.detail;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.ui.BaseFragment;
import com.tordabex.utils.StringUtils;

public abstract class BaseDetailFragment extends BaseFragment {

    protected BaseDetailLoader loader;

    /**
     * Shows the customer name. It is made bold in one-pane mode, and tapping it opens the
     * customer's details.
     */
    protected TextView nameView;

    /**
     * Used only by callCustomer, so it must be set through setPhoneNumber before a call is placed.
     */
    private String phoneNumber;

    public void setPhoneNumber(String phone) {
        this.phoneNumber = phone;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        progressContainer = (LinearLayout) view.findViewById(R.id.progress_bar);
        nameView = (TextView) view.findViewById(R.id.customer_name);
        return view;
    }

    /**
     * When the fragment is shown again, its toolbar becomes the activity's action bar again. The
     * up arrow is enabled only outside two-pane mode.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            if (!MainApp.getInstance().isTwoPane()) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Stopping cancels any running load task. The loader may be null if a subclass never set one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (loader != null) {
            loader.cancelTask();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        // In two-pane mode the up and home buttons are not enabled. The navigation click below still
        // goes back.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }
        // A tap on the toolbar's navigation icon acts like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The bold name appears only in one-pane mode. In two-pane mode the name keeps its normal
        // typeface.
        if (!MainApp.getInstance().isTwoPane()) {
            if(nameView != null) {
                nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
            }
        }

        if(nameView != null) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A customer id of 0 or less means there is no linked customer, so the tap
                    // does nothing. In two-pane mode the activity is cast to TwoPaneActivity.
                    // Otherwise it must be a OnePaneActivity.
                    if(loader.getCustomerId() > 0) {
                        if (MainApp.getInstance().isTwoPane()) {
                            ((TwoPaneActivity) getActivity()).openScreen(22, new CustomerModel(loader.getCustomerId()));
                        } else {
                            CustomerDetailsFragment frag = new CustomerDetailsFragment();
                            frag.bind(new CustomerModel(loader.getCustomerId()));
                            ((OnePaneActivity) getActivity()).showFragment("CustomerDetailsFrahment", frag);
                        }
                    }
                }
            });
        }
    }

    /**
     * ACTION_CALL dials the number directly rather than opening the dialer. Starting the intent is
     * left to StringUtils.startIntent.
     */
    public void callCustomer() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        StringUtils.startIntent(getActivity(), getResources(), callIntent);
    }

    /**
     * Receives the item this screen displays, and each subclass decides its type.
     */
    public abstract void bind(Object object);
}
