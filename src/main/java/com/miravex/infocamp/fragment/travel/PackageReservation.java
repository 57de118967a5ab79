/*
 * Builds the reservation form for one trip and validates it before checkout. The form has a
 * quantity picker for each category, one birthday field per selected traveler in each age-limited
 * category, and advance and total price read-outs. Every value change takes a snapshot of the form
 * into formData and rebuilds the whole form, so the picker ranges and birthday rows follow the
 * current selections. Submit checks birthdays, the mix of travelers and then the seats returned by
 * the API, and opens the terms screen. If the terms are accepted, the confirmation is shown with
 * the trip and the form map. onCreate must unpack the categories from the arguments before
 * onCreateView calls initForm.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.fragment.TermsConditions;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.helper.FormBuildHelper;
import me.riddhimanadib.formmaster.listener.OnFormElementListener;
import me.riddhimanadib.formmaster.model.FormElement;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormObject;

public class PackageReservation extends FragmentBase {
    /**
     * Each entry is read for cid, a title key, min_age, max_age, price and advance_price;
     * categories_n entries only produce read-only rows.
     */
    private List<Map<String, Object>> categories;
    private List<Map<String, Object>> categories_n;
    private HashMap<String, Object> trip;
    private FormBuildHelper formBuilder;
    /**
     * Snapshot of the form keyed by element key, used to seed each rebuild; empty on the first
     * build, so every quantity starts at "0" and no birthday rows exist.
     */
    private Map<String, String> formData = new HashMap<>();


    /**
     * For each category with max_age > 0, reads its quantity and each dates_cid_z field. Age in
     * years is (arrival − birthday) in seconds divided by 31536000, a 365-day year: birthdays 3650
     * days before arrival give 315360000 / 31536000 = 10.0, which passes min_age 2 and max_age 12.
     * Returns null when nothing was reported, otherwise all messages joined together.
     */
    private String checkBirthdays() {
        String msg = "";
        for (int i = 0; i < categories.size(); i++) {
            int max_age = Integer.parseInt(categories.get(i).get("max_age").toString());
            int min_age = Integer.parseInt(categories.get(i).get("min_age").toString());
            if (max_age > 0) {
                String ctitle = categories.get(i).get(Global.getTitleKey("ctitle")).toString();
                String cid = categories.get(i).get("cid").toString();
                String key = String.format("categories_%s", cid);
                int quantity = Integer.parseInt(formBuilder.getFormElement(key).getSelectedValue());
                for (int z = 0; z < quantity; z++) {
                    key = String.format("dates_%s_%s", cid, z);
                    String title = String.format("%s - %s", (z + 1), ctitle);
                    Date date = Global.parseDate(trip.get("arrival").toString(), "dd-MM-yyyy");
                    Date birthday = formBuilder.getFormElement(key).getDate();
                    // A blank birthday leaves age at 0, which is always <= a non-negative min_age,
                    // so it is reported as too young and then also as missing.
                    float age = 0;
                    if (birthday != null) {
                        age = (date.getTime() / 1000L - birthday.getTime() / 1000L) / 31536000F;
                    }
                    // Both bounds are inclusive, so an age exactly equal to min_age or max_age is
                    // reported.
                    if (age <= min_age) {
                        msg = msg.concat(String.format("%s %s %s %s \n\r", title, getString(R.string.is_less_than), min_age, getString(R.string.year_s)));
                    }
                    if (age >= max_age) {
                        msg = msg.concat(String.format("%s %s %s %s \n\r", title, getString(R.string.is_bigger_than), max_age, getString(R.string.year_s)));
                        // A traveler who is too old skips the missing-birthday check.
                        continue;
                    }

                    if (formBuilder.getFormElement(key).getValue().length() == 0) {
                        msg = msg.concat(String.format(" %s %s \n\r", getString(R.string.birthday_missing_for), title));
                    }
                }
            }

        }

        if (msg.length() == 0) {
            return null;
        } else {
            return msg;
        }

    }


    /**
     * Sums the selected quantity of category cid 13; a category with no form element adds nothing.
     */
    private int childOriginalBed() {
        int bed = 0;
        String key;
        for (int i = 0; i < categories.size(); i++) {
            if (Integer.parseInt(categories.get(i).get("cid").toString()) == 13) { //child original bed
                key = String.format("categories_%s", categories.get(i).get("cid").toString());
                if (formBuilder.getFormElement(key) != null) {
                    bed = bed + Integer.parseInt(formBuilder.getFormElement(key).getSelectedValue());
                }
            }
        }
        return bed;
    }

    /**
     * Counts travelers in categories with no age cap (max_age 0) or a cap of at least 12: a
     * category with max_age 12 counts, one with max_age 11 does not.
     */
    private int getAdults() {
        int total = 0;
        String key;
        for (int i = 0; i < categories.size(); i++) {
            int max_age = Integer.parseInt(categories.get(i).get("max_age").toString());
            if (max_age >= 12 || max_age == 0) {
                key = String.format("categories_%s", categories.get(i).get("cid").toString());
                if (formBuilder.getFormElement(key) != null) {
                    total = total + Integer.parseInt(formBuilder.getFormElement(key).getSelectedValue());
                }
            }
        }

        return total;
    }

    /**
     * Returns {total, advance}, each the sum of price × quantity over the categories. For example,
     * price 100 and advance 20 with quantity 2, plus price 50 and advance 10 with quantity 1,
     * gives {250, 50}. Unlike the other counters, this one needs a form element for every
     * category.
     */
    private Float[] getTotalPrice() {
        float total = 0F;
        float advance = 0F;

        for (int i = 0; i < categories.size(); i++) {
            float price = Float.parseFloat(categories.get(i).get("price").toString());
            float advance_reservation = Float.parseFloat(categories.get(i).get("advance_price").toString());
            String key = String.format("categories_%s", categories.get(i).get("cid").toString());
            int qty = Integer.parseInt(formBuilder.getFormElement(key).getSelectedValue());
            if (qty > 0) {
                total = total + price * qty;
                advance = advance + advance_reservation * qty;
            }
        }
        return new Float[]{total, advance};


    }


    /**
     * Builds the whole form from scratch, taking each selection from formData. The counting
     * helpers called here read the elements of the form that is currently shown.
     */
    private void initForm() {
        List<FormObject> formItems = new ArrayList<>();
        formItems.add(new FormHeader().setTitle(getString(R.string.package_reservation)));
        for (Map<String, Object> cats : categories) {
            String title = (String) cats.get(Global.getTitleKey("ctitle"));
            int cid = Integer.parseInt(cats.get("cid").toString());
            String key = String.format("categories_%s", cats.get("cid").toString());
            String value = "0";
            if (formData.containsKey(key)) {
                value = formData.get(key);
            }
            List<String> quantityOptions = new ArrayList<>();
            int max_age = Integer.parseInt(cats.get("max_age").toString());
            int min_age = Integer.parseInt(cats.get("min_age").toString());
            // Categories with no age cap, or a cap of 12 or more, always offer 0 to 10.
            if (max_age >= 12 || max_age == 0) {
                for (int i = 0; i <= 10; i++) {
                    quantityOptions.add(i + "");
                }

            } else if (cid == 15) {
                // For example, 3 travelers with 1 in cid 15 gives options 0 to 2; a result below
                // 2, such as 1, is cut to 0, leaving only "0".
                int travelers = travelersCount() - travelersNoBed();
                if (travelers < 2) {
                    travelers = 0;
                }
                for (int i = 0; i <= travelers; i++) {
                    quantityOptions.add(i + "");
                }
            } else if (min_age == 0) {
                // Categories with no minimum age can select at most as many as there are adults.
                for (int i = 0; i <= getAdults(); i++) {
                    quantityOptions.add(i + "");
                }
            } else {
                // Other age-limited categories offer 0 to 10 only when at least one adult is
                // selected, otherwise only 0.
                int adults = 10;
                if (getAdults() <= 0) {
                    adults = 0;
                }
                for (int i = 0; i <= adults; i++) {
                    quantityOptions.add(i + "");
                }
            }
            formItems.add(new FormElement().setKey(key).setTitle(title).setOptions(quantityOptions).setSelectedValue(value).setType(FormElement.TYPE_SELECT));
        }

        if (categories_n != null) {
            for (Map<String, Object> cats : categories_n) {
                String title = (String) cats.get(Global.getTitleKey("ctitle"));
                String key = String.format("catn_%s", cats.get("cid").toString());
                // Read-only rows carrying fixed text; they have no quantity, and the helpers never
                // read them.
                formItems.add(new FormElement().setKey(key).setTitle(title).setValue(getString(R.string.please_visit_our_office)).setType(FormElement.TYPE_READ_ONLY));
            }
        }

        // Adds one birthday row per unit of the quantity stored in formData, with keys dates_cid_0
        // upward and titles numbered from 1. The header is added before the first row of each
        // category that has a quantity above 0.
        for (int i = 0; i < categories.size(); i++) {
            int max_age = Integer.parseInt(categories.get(i).get("max_age").toString());
            if (max_age > 0) {
                String ctitle = (String) categories.get(i).get(Global.getTitleKey("ctitle"));
                String cid = categories.get(i).get("cid").toString();
                String key = String.format("categories_%s", cid);
                int quantity = 0;
                if (formData.containsKey(key)) {
                    quantity = Integer.parseInt(formData.get(key));
                }
                for (int z = 0; z < quantity; z++) {
                    if (z == 0) {
                        formItems.add(new FormHeader().setTitle(getString(R.string.enter_the_passenger_birthday)));
                    }
                    key = String.format("dates_%s_%s", cid, z);
                    String value = "";
                    if (formData.containsKey(key)) {
                        value = formData.get(key);
                    }

                    formItems.add(new FormElement().setKey(key).setValue(value).setTitle(String.format("%s - %s", (z + 1), ctitle)).setType(FormElement.TYPE_DATE));
                }
            }

        }
        formItems.add(new FormHeader().setTitle(getString(R.string.price)));


        // Both start at zero; onValueChanged writes the real amounts after each rebuild.
        formItems.add(new FormElement().setKey("advance").setTitle(getString(R.string.advance)).setValue(Global.formatMoney(0F)).setType(FormElement.TYPE_READ_ONLY));
        formItems.add(new FormElement().setKey("totals").setTitle(getString(R.string.total)).setValue(Global.formatMoney(0F)).setType(FormElement.TYPE_READ_ONLY));


        formBuilder.addFormElements(formItems);
        formBuilder.refreshView();
    }

    /**
     * Copies the trip into a HashMap so it can be stored as a Serializable argument; onCreate
     * reads it back under the same "trip" key.
     */
    public static PackageReservation newInstance(Map<String, Object> trip) {
        HashMap<String, Object> argTrip = new HashMap<>();
        argTrip.putAll(trip);
        PackageReservation fragment = new PackageReservation();
        Bundle args = new Bundle();
        args.putSerializable("trip", argTrip);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The checks run in order, and each failure shows an alert and stops: birthdays, then one
     * adult without a cid 13 child, then zero travelers, and finally the seat count from the
     * server.
     */
    private void submit() {
        String birthDayError = checkBirthdays();
        if (birthDayError != null) {
            Global.alert(getString(R.string.error), birthDayError, getActivity());
            return;
        }


        int adults = getAdults();
        int available = travelersCount() - adults - childOriginalBed();
        if (adults == 1) {
            if (childOriginalBed() == 0) {
                Global.alert(R.string.error, R.string.one_adult_error, getActivity());
                return;
            }
        }
        if (available > 0) {
            if (adults == 1) {
                if (childOriginalBed() == 0) {
                    Global.alert(R.string.error, R.string.select_one_traveler_or_more, getActivity());
                    return;
                }
            }


        }

        if (travelersCount() == 0) {
            Global.alert(R.string.error, R.string.select_one_traveler_or_more, getActivity());
            return;
        }


        // Asks the server for the seats still available on this trip, identified by its tid.
        String[] path = {
                "travel", "getSeats", trip.get("tid").toString()
        };


        App.getAPI().reqURL(path, false, new ApiHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                // The user may have left while it ran.
                if (!isAdded()) return;
                if (data.get("status").equals("success") && data.get("seats") != null) {
                    // The value is parsed as a double and then truncated, so a string such as
                    // "12.0" becomes 12.
                    int availableSeats = (int) Double.parseDouble(data.get("seats").toString());
                    if (travelersCount() > availableSeats) {
                        Global.alert(R.string.error, R.string.number_of_travelers_more_than_available_seats, getActivity());
                    } else {
                        // The result of the terms screen comes back through onActivityResult under
                        // the same request code.
                        startFragmentForResult(TermsConditions.newInstance(), TermsConditions.REQUEST_TERMS_CONDITIONS);
                    }

                }
            }

            @Override
            public void onFailure(String error) {
                progressHud.dismiss();
                if (isAdded())
                    Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
            }
        });




    }

    /**
     * Sums the selected quantity of every category; a category with no form element adds 0.
     */
    private int travelersCount() {
        int total = 0;
        String key = "";
        for (int i = 0; i < categories.size(); i++) {
            key = String.format("categories_%s", categories.get(i).get("cid").toString());
            System.out.println(key);
            if (formBuilder.getFormElement(key) != null) {
                total = total + Integer.parseInt(formBuilder.getFormElement(key).getSelectedValue());
            }
        }

        return total;
    }

    /**
     * Sums the selected quantity of category cid 15 only.
     */
    private int travelersNoBed() {
        int bed = 0;
        String key;
        for (int i = 0; i < categories.size(); i++) {
            int cid = Integer.parseInt(categories.get(i).get("cid").toString());
            Integer.parseInt(categories.get(i).get("min_age").toString());
            if (cid == 15) { //child
                key = String.format("categories_%s", categories.get(i).get("cid").toString());
                if (formBuilder.getFormElement(key) != null) {
                    bed = bed + Integer.parseInt(formBuilder.getFormElement(key).getSelectedValue());
                }
            }
        }
        return bed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues only when the terms screen returns RESULT_OK, and passes the current form
        // values to the confirmation.
        if (requestCode == TermsConditions.REQUEST_TERMS_CONDITIONS && resultCode == RESULT_OK) {
            showFragment(PackageReservationConfirm.newInstance(trip, formBuilder.getMap()), "reservation");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setActionBarLogo(R.drawable.ab_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A category value whose string form is "0.0" (no categories) sets categories to an empty
        // list and categories_n to null instead of casting it.
        if (getArguments() != null) {
            if (getArguments().containsKey("trip")) {
                trip = (HashMap<String, Object>) getArguments().getSerializable("trip");
                if (trip.get("categories").toString().equals("0.0")) {
                    categories = new ArrayList<>();
                } else {
                    categories = (List<Map<String, Object>>) trip.get("categories");
                }

                if (trip.get("categories_n").toString().equals("0.0")) {
                    categories_n = null;
                } else {
                    categories_n = (List<Map<String, Object>>) trip.get("categories_n");
                }
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_form_with_button, container, false);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // onValueChanged computes the totals before the rebuild, because initForm resets the
        // advance and totals rows to zero. It then saves the snapshot, rebuilds the form and
        // writes the totals into the new rows.
        formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {
            @Override
            public void onClickListener(FormElement formElement) {

            }

            @Override
            public void onValueChanged(FormElement formElement) {
                Float[] totals = getTotalPrice();
                formData = formBuilder.getMap();
                initForm();
                formBuilder.getFormElement("advance").setValue(Global.formatMoney(totals[1]));
                formBuilder.getFormElement("totals").setValue(Global.formatMoney(totals[0]));

            }

        });

        Button submitButton = (Button) v.findViewById(R.id.btnSubmit);
        submitButton.setTypeface(App.TypefaceBold(getActivity()));
        submitButton.setText(R.string.proceed_to_checkout);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls submit only when the form library reports the form as valid.
                if (formBuilder.isValidForm()) {
                    submit();
                } else {
                    Global.alert(R.string.error, getActivity());
                }
            }
        });
        // The first build uses the empty formData, so every quantity is 0, there are no birthday
        // rows and both prices are 0.
        initForm();
        return v;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Close finishes the fragment and then falls through to return false; home goes back
            // and reports the event as handled.
            case R.id.action_close:
                finish();
                break;
            case android.R.id.home:
                back();
                return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen under the simple class name each time the fragment starts.
        App.gaSendScreenName(getClass().getSimpleName());
    }
}
