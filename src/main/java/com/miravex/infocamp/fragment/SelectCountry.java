/*
 * Lets the user pick a country, starting from the "BH" default, and passes the selected dialing
 * code to RegisterFragment when Submit is tapped. The change listener keeps phoneCode up to date,
 * and the action bar's home and close items go back or end the flow.
 */
package com.miravex.infocamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.hbb20.CountryCodePicker;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;

public class SelectCountry extends FragmentBase {

    public static SelectCountry newInstance() {
        return new SelectCountry();
    }

    private CountryCodePicker countryCodePicker;
    /**
     * Starts at "973", the value sent until the listener reports a selection.
     */
    private String phoneCode = "973";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarLogo(R.drawable.ab_logo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_select_country, container, false);

        countryCodePicker = (CountryCodePicker) rootView.findViewById(R.id.ccp);
        // Only full country names are shown: dialing and name codes are hidden in both the field
        // and the dialog, and a fast scroller is added to the list.
        countryCodePicker.showFullName(true);
        countryCodePicker.setCcpDialogShowPhoneCode(false);
        countryCodePicker.setShowPhoneCode(false);
        countryCodePicker.showNameCode(false);
        countryCodePicker.setShowFastScroller(true);
        countryCodePicker.setDefaultCountryUsingNameCode("BH");
        // Makes the "BH" default the current selection.
        countryCodePicker.resetToDefaultCountry();
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Keeps the last selected code; the Submit button reads this field.
                phoneCode = countryCodePicker.getSelectedCountryCode();
            }
        });

        Button btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.gaSendClick("Select Country");

                // Opens the registration form under the "reg" tag with the current code.
                showFragment(RegisterFragment.newInstance(phoneCode), "reg");
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same handling as the registration screen: home steps back, and close ends the flow
        // through finish() while returning false.
        switch (item.getItemId()) {
            case android.R.id.home :
                back();
                return true;
            case R.id.action_close :
                finish();
                return false;
            default :
                return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }
}
