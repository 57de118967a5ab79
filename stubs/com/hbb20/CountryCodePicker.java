/*
 * Stand-in for the CountryCodePicker library. A TextView that shows the selected country; a tap
 * opens a dialog listing a small built-in table of countries (ISO name code and dialing code,
 * names in the current language from Locale), and a pick selects that country and tells the
 * change listener. Only the calls SelectCountry makes are here.
 */
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends TextView {

    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    /**
     * "Name code:dialing code" of the offered countries.
     */
    private static final String[] COUNTRIES = {
            "BH:973", "SA:966", "AE:971", "KW:965", "QA:974", "OM:968", "EG:20", "JO:962",
            "LB:961", "SY:963", "IQ:964", "YE:967", "PS:970", "SD:249", "LY:218", "TN:216",
            "DZ:213", "MA:212", "TR:90", "IR:98", "PK:92", "IN:91", "BD:880", "LK:94",
            "PH:63", "ID:62", "MY:60", "SG:65", "TH:66", "CN:86", "JP:81", "KR:82",
            "GB:44", "US:1", "CA:1", "DE:49", "FR:33", "IT:39", "ES:34", "NL:31",
            "CH:41", "AT:43", "SE:46", "RU:7", "GR:30", "CY:357", "AU:61", "NZ:64",
            "ZA:27", "KE:254", "ET:251", "NG:234", "BR:55", "MX:52"
    };

    private static class Country {
        final String nameCode, phoneCode, name;

        Country(String entry) {
            String[] parts = entry.split(":");
            nameCode = parts[0];
            phoneCode = parts[1];
            // Names come from the platform Locale in the current language, not from the library's
            // own country name lists for each language.
            name = new Locale("", nameCode).getDisplayCountry();
        }
    }

    private final List<Country> countries = new ArrayList<>();
    private Country selected, defaultCountry;
    private boolean showFullName, showNameCode = true, showPhoneCode = true, dialogShowPhoneCode = true;
    private boolean fastScroller;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (String entry : COUNTRIES) {
            countries.add(new Country(entry));
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        defaultCountry = find("BH");
        selected = defaultCountry;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker();
            }
        });
        updateText();
    }

    private Country find(String nameCode) {
        for (Country country : countries) {
            if (country.nameCode.equalsIgnoreCase(nameCode)) {
                return country;
            }
        }
        return null;
    }

    public void showFullName(boolean show) {
        showFullName = show;
        updateText();
    }

    public void showNameCode(boolean show) {
        showNameCode = show;
        updateText();
    }

    public void setShowPhoneCode(boolean show) {
        showPhoneCode = show;
        updateText();
    }

    public void setCcpDialogShowPhoneCode(boolean show) {
        dialogShowPhoneCode = show;
    }

    public void setShowFastScroller(boolean show) {
        fastScroller = show;
    }

    /**
     * An unknown name code keeps the earlier default.
     */
    public void setDefaultCountryUsingNameCode(String nameCode) {
        Country country = find(nameCode);
        if (country != null) {
            defaultCountry = country;
        }
    }

    public void resetToDefaultCountry() {
        selected = defaultCountry;
        updateText();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The dialing code without "+", e.g. "973".
     */
    public String getSelectedCountryCode() {
        return selected.phoneCode;
    }

    private void updateText() {
        StringBuilder text = new StringBuilder();
        if (showFullName || (!showNameCode && !showPhoneCode)) {
            text.append(selected.name);
        }
        if (showNameCode) {
            text.append(text.length() > 0 ? " (" + selected.nameCode + ")" : selected.nameCode);
        }
        if (showPhoneCode) {
            text.append(text.length() > 0 ? " +" : "+").append(selected.phoneCode);
        }
        setText(text);
    }

    /**
     * A plain single-choice list of the built-in countries; the library's picker dialog also
     * offers a search field, which this stub leaves out.
     */
    private void openPicker() {
        String[] rows = new String[countries.size()];
        int checked = countries.indexOf(selected);
        for (int i = 0; i < rows.length; i++) {
            Country country = countries.get(i);
            rows[i] = dialogShowPhoneCode ? country.name + " (+" + country.phoneCode + ")" : country.name;
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(rows, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        selected = countries.get(which);
                        updateText();
                        d.dismiss();
                        if (listener != null) {
                            listener.onCountrySelected();
                        }
                    }
                })
                .create();
        dialog.getListView().setFastScrollEnabled(fastScroller);
        dialog.show();
    }
}
