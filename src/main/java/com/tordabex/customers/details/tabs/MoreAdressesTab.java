/*
 * Shows two collapsible lists of addresses, billing and shipping, each under a clickable header
 * that toggles its list with a height animation. When the view is built, each list's open state is
 * read from a SharedPreferences file kept per current connection. Each header tap flips that
 * state, and onDestroyView writes both states back. Both lists use AddressAdapter over the
 * fragment's own address lists; each row binds ten text fields, and a tap on the phone number
 * places a call through the host activity. The parent reaches this tab through the field set in
 * onCreate, and clearAddresses and expandLists touch the views only after onCreateView has run.
 */
package com.tordabex.customers.details.tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.customers.details.CustomerDetailsFragment;

import java.util.ArrayList;
import java.util.List;

public class MoreAdressesTab extends Fragment {
    /**
     * Clickable header rows that toggle their lists; clearAddresses hides them.
     */
    private View shippingAddress, billingAddress;
    private ImageView shippingCollapse, billingCollapse;
    private RecyclerView shippingList, billingList;
    private AddressAdapter shippingAdapter, billingAdapter;
    private List<Address> billingAddresses = new ArrayList<>();
    private List<Address> shippingAddresses = new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * The current open state of each list, saved when the view is torn down.
     */
    private boolean shippingExpanded, billingExpanded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the parent reach this tab through moreAddressesTab; nothing is recorded under any
        // other parent.
        if (getParentFragment() instanceof CustomerDetailsFragment) {
            ((CustomerDetailsFragment) getParentFragment()).moreAddressesTab = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more_adresses_tab, container, false);
        billingAddress = rootView.findViewById(R.id.billing_address);
        shippingAddress = rootView.findViewById(R.id.shipping_address);
        billingList = (RecyclerView) rootView.findViewById(R.id.billing_list);
        shippingList = (RecyclerView) rootView.findViewById(R.id.shipping_list);
        billingCollapse = (ImageView) rootView.findViewById(R.id.billing_collapse);
        shippingCollapse = (ImageView) rootView.findViewById(R.id.shipping_collapse);
        // getCurrentConnection() must return a connection here, since its id names the preferences
        // file; this gives each connection its own collapse state.
        preferences = getActivity().getSharedPreferences(
                "Collapse_" + MainApp.getInstance().getCurrentConnection().id, Context.MODE_PRIVATE);
        // Both lists start open when no state has been saved.
        shippingExpanded = preferences.getBoolean("shipping", true);
        billingExpanded = preferences.getBoolean("billing", true);

        // The starting state is applied without animation, by setting visibility and icon
        // directly.
        if (billingExpanded) {
            billingList.setVisibility(View.VISIBLE);
            billingCollapse.setImageResource(R.drawable.ic_collapse_grey600);
        } else {
            billingList.setVisibility(View.GONE);
            billingCollapse.setImageResource(R.drawable.ic_expand_grey600);
        }
        if (shippingExpanded) {
            shippingList.setVisibility(View.VISIBLE);
            shippingCollapse.setImageResource(R.drawable.ic_collapse_grey600);
        } else {
            shippingList.setVisibility(View.GONE);
            shippingCollapse.setImageResource(R.drawable.ic_expand_grey600);
        }


        billingAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips first, then the list animates to match it; a collapsed list shows
                // the expand icon and an open list shows the collapse icon.
                billingExpanded = !billingExpanded;
                if (!billingExpanded) {
                    collapse(billingList);
                    billingCollapse.setImageResource(R.drawable.ic_expand_grey600);
                } else {
                    expand(billingList);
                    billingCollapse.setImageResource(R.drawable.ic_collapse_grey600);
                }

            }
        });

        shippingAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shippingExpanded = !shippingExpanded;
                if (!shippingExpanded) {
                    collapse(shippingList);
                    shippingCollapse.setImageResource(R.drawable.ic_expand_grey600);
                } else {
                    expand(shippingList);
                    shippingCollapse.setImageResource(R.drawable.ic_collapse_grey600);
                }

            }
        });

        RecyclerView.LayoutManager billingLayoutManager = new LinearLayoutManager(getActivity());
        billingList.setLayoutManager(billingLayoutManager);
        // The adapter keeps a reference to billingAddresses itself, so its contents are what the
        // list displays.
        billingAdapter = new AddressAdapter(billingAddresses);
        billingList.setAdapter(billingAdapter);


        RecyclerView.LayoutManager shippingLayoutManager = new LinearLayoutManager(getActivity());
        shippingList.setLayoutManager(shippingLayoutManager);
        shippingAdapter = new AddressAdapter(shippingAddresses);
        shippingList.setAdapter(shippingAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves both open flags so that the next view for the same connection restores them.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("shipping", shippingExpanded);
        editor.apply();
        editor.putBoolean("billing", billingExpanded);
        editor.apply();
    }

    /**
     * Empties both lists even before the view exists; once it does, both lists also get fresh
     * adapters and both header rows are hidden.
     */
    public void clearAddresses() {
        shippingAddresses.clear();
        billingAddresses.clear();
        if (shippingList != null) {
            if (shippingList != null) {
                billingAdapter = new AddressAdapter(billingAddresses);
                billingList.setAdapter(billingAdapter);

                shippingAdapter = new AddressAdapter(shippingAddresses);
                shippingList.setAdapter(shippingAdapter);


                billingAddress.setVisibility(View.GONE);
                shippingAddress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Animates both lists open only when both exist; the open flags and header icons are not
     * changed here.
     */
    public void expandLists(){
        if(shippingList != null && billingList != null){
            expand(billingList);
            expand(shippingList);
        }
    }


    /**
     * Plain data for one address row; AddressAdapter reads its fields directly.
     */
    private class Address {

        private String address1;
        private String address2;
        private String city;
        private String country;
        private String first_name;
        private String last_name;
        private String phone;
        private String phone_mobile;
        private String postcode;
        private String state;

    }

    // Shrinks the view's height to zero, then hides it.
    public static void collapse(final View v) {
        // The height is captured once at the start, and each frame sets the height to
        // initialHeight minus its elapsed share: 300 px at t = 0.5 gives 150 px. On the last frame
        // the view is hidden rather than set to 0, so its layout height keeps the last value
        // assigned.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };


        // The duration is one millisecond per density-independent pixel: 300 px at density 2.0
        // gives 150 ms.
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    // Shows the view and grows its height up to its measured content height.
    public static void expand(final View v) {
        // Measures at the parent's exact width with no height limit, to get the full content
        // height even while the view is hidden; the parent must be a View that has already been
        // laid out.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Starts at 1 px before the view becomes visible, so the first frame does not show the
        // full height.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height grows linearly, so a 400 px target at t = 0.25 gives 100 px; the last
                // frame switches to WRAP_CONTENT so the view follows later content changes.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Uses the same timing rule as collapse: 400 px at density 2.0 gives 200 ms.
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Binds one Address per row from the list passed in; it keeps that list object rather than a
     * copy.
     */
    class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {
        private List<Address> addresses;

        AddressAdapter(List<Address> addresses) {
            this.addresses = addresses;
        }

        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_adress, viewGroup, false);
            AddressViewHolder pvh = new AddressViewHolder(v);
            return pvh;
        }

        @Override
        public void onBindViewHolder(AddressViewHolder addressViewHolder, int i) {

            // Each of the ten fields is set straight into its own TextView, with no formatting.
            MoreAdressesTab.Address address = addresses.get(i);
            addressViewHolder.firstNameView.setText(address.first_name);
            addressViewHolder.lastNameView.setText(address.last_name);
            addressViewHolder.address1View.setText(address.address1);
            addressViewHolder.address2View.setText(address.address2);
            addressViewHolder.postcodeView.setText(address.postcode);
            addressViewHolder.cityView.setText(address.city);
            addressViewHolder.countryView.setText(address.country);
            addressViewHolder.stateView.setText(address.state);
            addressViewHolder.phoneView.setText(address.phone);
            addressViewHolder.phoneMobileView.setText(address.phone_mobile);

        }

        class AddressViewHolder extends RecyclerView.ViewHolder {
            TextView firstNameView, lastNameView, address1View, address2View,
                    postcodeView, cityView, countryView, stateView, phoneView, phoneMobileView;

            AddressViewHolder(View itemView) {
                super(itemView);
                firstNameView = (TextView) itemView.findViewById(R.id.first_name);
                lastNameView = (TextView) itemView.findViewById(R.id.last_name);
                address1View = (TextView) itemView.findViewById(R.id.address1);
                address2View = (TextView) itemView.findViewById(R.id.address2);
                postcodeView = (TextView) itemView.findViewById(R.id.postcode);
                cityView = (TextView) itemView.findViewById(R.id.city);
                countryView = (TextView) itemView.findViewById(R.id.country);
                stateView = (TextView) itemView.findViewById(R.id.state);
                phoneView = (TextView) itemView.findViewById(R.id.phone);
                // Only the phone number, not the mobile number, is underlined and tappable. A tap
                // passes its shown text to callPhone, so the host activity must be a
                // RequestPermissionPinCompatActivity.
                phoneView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                phoneView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((RequestPermissionPinCompatActivity) getActivity()).callPhone(phoneView.getText().toString());
                        }
                    });
                phoneMobileView = (TextView) itemView.findViewById(R.id.phone_mobile);
            }
        }


        @Override
        public int getItemCount() {
            // The row count follows the current size of the backing list.
            return addresses.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
}
