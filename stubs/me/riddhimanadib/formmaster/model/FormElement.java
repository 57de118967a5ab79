/*
 * Stand-in for the FormMaster library's FormElement: one input of a form, with a key, a type
 * (the TYPE_ constants), a value kept as text and the settings its type uses. Setters chain.
 * A select (8) keeps the shown label as its value; setSelectedValue and getSelectedValue speak in
 * option values, or in labels when there are no option values. A multi-select (9) keeps its
 * chosen labels joined by ", ". A switch (14) keeps "1" or "0". A date (6) keeps the date as text
 * in its date format.
 */
package me.riddhimanadib.formmaster.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormElement extends FormObject {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_MULTILINE = 2;
    public static final int TYPE_NUMBER = 3;
    public static final int TYPE_PHONE = 5;
    public static final int TYPE_DATE = 6;
    public static final int TYPE_SELECT = 8;
    public static final int TYPE_MULTI_SELECT = 9;
    public static final int TYPE_BUTTON = 11;
    public static final int TYPE_RATING = 12;
    public static final int TYPE_READ_ONLY = 13;
    public static final int TYPE_SWITCH = 14;
    public static final int TYPE_READ_ONLY_MULTILINE = 15;

    private String key;
    private int type = TYPE_TEXT;
    private String value = "";
    private String hint;
    private boolean required;
    private Object tag;
    private List<String> options, optionsValues;
    private String dateFormat = "dd-MM-yyyy";
    private Long dateMin, dateMax;

    public FormElement setKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    public FormElement setTitle(String title) {
        this.title = title;
        return this;
    }

    public FormElement setType(int type) {
        this.type = type;
        return this;
    }

    public int getType() {
        return type;
    }

    public FormElement setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public String getValue() {
        return value;
    }

    public FormElement setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public String getHint() {
        return hint;
    }

    public FormElement setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public FormElement setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public FormElement setOptions(List<String> options) {
        this.options = options;
        return this;
    }

    public List<String> getOptions() {
        return options;
    }

    public FormElement setOptionsValues(List<String> optionsValues) {
        this.optionsValues = optionsValues;
        return this;
    }

    /**
     * Selects the option with this value (or label, when there are no option values); a value
     * that no option has leaves the select empty.
     */
    public FormElement setSelectedValue(String selectedValue) {
        if (optionsValues == null || options == null) {
            return setValue(selectedValue);
        }
        int index = optionsValues.indexOf(selectedValue);
        return setValue(index >= 0 && index < options.size() ? options.get(index) : "");
    }

    /**
     * The option value of the shown label, or the value itself when there are no option values.
     */
    public String getSelectedValue() {
        if (optionsValues == null || options == null) {
            return value;
        }
        int index = options.indexOf(value);
        return index >= 0 && index < optionsValues.size() ? optionsValues.get(index) : "";
    }

    public FormElement setOptionsSelected(List<String> selected) {
        return setValue(TextUtils.join(", ", selected));
    }

    public FormElement setChecked(boolean checked) {
        return setValue(checked ? "1" : "0");
    }

    public boolean isChecked() {
        return "1".equals(value);
    }

    public FormElement setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    /**
     * Dates are written with Latin digits whatever the app language, as the server reads them.
     */
    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat(dateFormat, Locale.ENGLISH);
    }

    /**
     * The earliest date the picker offers, in milliseconds.
     */
    public FormElement setDateMin(long dateMin) {
        this.dateMin = dateMin;
        return this;
    }

    public Long getDateMin() {
        return dateMin;
    }

    /**
     * The latest date the picker offers, in milliseconds.
     */
    public FormElement setDateMax(long dateMax) {
        this.dateMax = dateMax;
        return this;
    }

    public Long getDateMax() {
        return dateMax;
    }

    /**
     * The value read in the date format; null when empty or not a date.
     */
    public Date getDate() {
        if (isEmpty()) {
            return null;
        }
        try {
            return getDateFormat().parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean isEmpty() {
        return value.trim().length() == 0;
    }

    /**
     * The value as a whole number; 0 when it is not one.
     */
    public int integerValue() {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
