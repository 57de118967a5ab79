/*
 * Stand-in for the FormMaster library's FormBuildHelper. Shows a list of FormHeader and
 * FormElement rows in a RecyclerView, with views built in code: a title and an input that fits
 * the element's type (an EditText for text, number and phone; a text that opens a date picker;
 * a text that opens a single or multiple choice dialog; a button; a rating bar; a switch; a
 * read-only text). Each input view carries the element's key as its tag and content
 * description. Every change the user makes goes into the element and to onValueChanged; a
 * change made through a dialog or a switch then redraws the form, so values the listener set
 * show. addFormElements replaces the form's rows.
 */
package me.riddhimanadib.formmaster.helper;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.listener.OnFormElementListener;
import me.riddhimanadib.formmaster.model.FormElement;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormObject;

public class FormBuildHelper {
    private static final int TYPE_HEADER = 0;

    private final Context context;
    private final OnFormElementListener listener;
    private final List<FormObject> rows = new ArrayList<>();
    private final FormAdapter adapter = new FormAdapter();

    public FormBuildHelper(Context context, RecyclerView recyclerView, OnFormElementListener listener) {
        this.context = context;
        this.listener = listener;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces the form's rows with these.
     */
    public void addFormElements(List<? extends FormObject> formObjects) {
        rows.clear();
        rows.addAll(formObjects);
        adapter.notifyDataSetChanged();
    }

    public void refreshView() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The first element with this key, or null.
     */
    public FormElement getFormElement(String key) {
        for (FormObject row : rows) {
            if (row instanceof FormElement && key.equals(((FormElement) row).getKey())) {
                return (FormElement) row;
            }
        }
        return null;
    }

    /**
     * Key to value of every element that has a key; a select gives its selected value.
     */
    public Map<String, String> getMap() {
        Map<String, String> map = new HashMap<>();
        for (FormObject row : rows) {
            if (row instanceof FormElement && ((FormElement) row).getKey() != null) {
                FormElement element = (FormElement) row;
                map.put(element.getKey(), element.getType() == FormElement.TYPE_SELECT
                        ? element.getSelectedValue() : element.getValue());
            }
        }
        return map;
    }

    /**
     * True when every required element has a value.
     */
    public boolean isValidForm() {
        for (FormObject row : rows) {
            if (row instanceof FormElement && ((FormElement) row).isRequired() && ((FormElement) row).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores a user's change, tells the listener and, unless the change was typed, redraws.
     */
    private void changed(FormElement element, String value, boolean redraw) {
        element.setValue(value);
        listener.onValueChanged(element);
        if (redraw) {
            refreshView();
        }
    }

    private void pickDate(final FormElement element) {
        Calendar calendar = Calendar.getInstance();
        Date date = element.getDate();
        if (date != null) {
            calendar.setTime(date);
        }
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar picked = Calendar.getInstance();
                picked.clear();
                picked.set(year, month, day);
                changed(element, element.getDateFormat().format(picked.getTime()), true);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (element.getDateMin() != null) {
            dialog.getDatePicker().setMinDate(element.getDateMin());
        }
        if (element.getDateMax() != null) {
            dialog.getDatePicker().setMaxDate(element.getDateMax());
        }
        dialog.show();
    }

    private void pickOption(final FormElement element) {
        final String[] options = optionsOf(element);
        new AlertDialog.Builder(context)
                .setTitle(element.getTitle())
                .setSingleChoiceItems(options, Arrays.asList(options).indexOf(element.getValue()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                changed(element, options[which], true);
                            }
                        })
                .show();
    }

    private void pickOptions(final FormElement element) {
        final String[] options = optionsOf(element);
        final boolean[] checked = new boolean[options.length];
        List<String> chosen = Arrays.asList(TextUtils.split(element.getValue(), ", "));
        for (int i = 0; i < options.length; i++) {
            checked[i] = chosen.contains(options[i]);
        }
        new AlertDialog.Builder(context)
                .setTitle(element.getTitle())
                .setMultiChoiceItems(options, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                        List<String> labels = new ArrayList<>();
                        for (int i = 0; i < options.length; i++) {
                            if (checked[i]) {
                                labels.add(options[i]);
                            }
                        }
                        changed(element, TextUtils.join(", ", labels), true);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String[] optionsOf(FormElement element) {
        List<String> options = element.getOptions();
        return options == null ? new String[0] : options.toArray(new String[0]);
    }

    /**
     * One row: a vertical layout with a title and the input that fits the type.
     */
    private class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final View input;
        FormElement element;
        /**
         * True while bind writes the element into the views, so their listeners stay quiet.
         */
        boolean binding;

        Holder(LinearLayout row, TextView title, View input) {
            super(row);
            this.title = title;
            this.input = input;
        }

        void bind(FormObject object) {
            binding = true;
            element = object instanceof FormElement ? (FormElement) object : null;
            title.setText(object.getTitle());
            if (element != null) {
                input.setTag(element.getKey());
                input.setContentDescription(element.getKey());
                bindInput();
            }
            binding = false;
        }

        private void bindInput() {
            String value = element.getValue();
            if (input instanceof Switch) {
                ((Switch) input).setText(element.getTitle());
                ((Switch) input).setChecked(element.isChecked());
            } else if (input instanceof RatingBar) {
                float rating = 0;
                try {
                    rating = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    rating = 0;
                }
                ((RatingBar) input).setRating(rating);
            } else if (input instanceof Button) {
                ((Button) input).setText(element.getTitle());
            } else {
                TextView text = (TextView) input;
                if (!text.getText().toString().equals(value)) {
                    text.setText(value);
                }
                text.setHint(element.getHint());
            }
        }
    }

    private class FormAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            FormObject row = rows.get(position);
            return row instanceof FormHeader ? TYPE_HEADER : ((FormElement) row).getType();
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.bind(rows.get(position));
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            // Rows and inputs are built in code in this stub, unlike FormMaster, which inflates
            // its own row layouts, so the library's row resources and styles do not apply here.
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView title = new TextView(context);
            row.addView(title);
            if (type == TYPE_HEADER) {
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextSize(18);
                return new Holder(row, title, title);
            }
            final Holder[] holder = new Holder[1];
            View input;
            switch (type) {
                case FormElement.TYPE_BUTTON:
                    title.setVisibility(View.GONE);
                    input = new Button(context);
                    input.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onClickListener(holder[0].element);
                        }
                    });
                    break;
                case FormElement.TYPE_SWITCH:
                    title.setVisibility(View.GONE);
                    input = new Switch(context);
                    ((Switch) input).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                            if (!holder[0].binding) {
                                changed(holder[0].element, isChecked ? "1" : "0", true);
                            }
                        }
                    });
                    break;
                case FormElement.TYPE_RATING:
                    RatingBar ratingBar = new RatingBar(context);
                    ratingBar.setNumStars(5);
                    ratingBar.setStepSize(1);
                    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                            if (!holder[0].binding) {
                                changed(holder[0].element, rating > 0 ? String.valueOf(Math.round(rating)) : "", false);
                            }
                        }
                    });
                    input = ratingBar;
                    break;
                case FormElement.TYPE_DATE:
                case FormElement.TYPE_SELECT:
                case FormElement.TYPE_MULTI_SELECT:
                    final int pickType = type;
                    input = new TextView(context);
                    input.setPadding(0, pad, 0, pad);
                    input.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (pickType == FormElement.TYPE_DATE) {
                                pickDate(holder[0].element);
                            } else if (pickType == FormElement.TYPE_SELECT) {
                                pickOption(holder[0].element);
                            } else {
                                pickOptions(holder[0].element);
                            }
                        }
                    });
                    break;
                case FormElement.TYPE_READ_ONLY:
                case FormElement.TYPE_READ_ONLY_MULTILINE:
                    input = new TextView(context);
                    ((TextView) input).setTypeface(Typeface.DEFAULT_BOLD);
                    break;
                default:
                    EditText edit = new EditText(context);
                    edit.setInputType(inputType(type));
                    edit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (!holder[0].binding && holder[0].element != null) {
                                changed(holder[0].element, s.toString(), false);
                            }
                        }
                    });
                    input = edit;
            }
            row.addView(input, new LinearLayout.LayoutParams(
                    type == FormElement.TYPE_RATING ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder[0] = new Holder(row, title, input);
            return holder[0];
        }

        private int inputType(int type) {
            switch (type) {
                case FormElement.TYPE_MULTILINE:
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                case FormElement.TYPE_NUMBER:
                    return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                case FormElement.TYPE_PHONE:
                    return InputType.TYPE_CLASS_PHONE;
                default:
                    return InputType.TYPE_CLASS_TEXT;
            }
        }
    }
}
