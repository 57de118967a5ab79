/*
 * A trip's details, read-only, as a form: title, travelling method, dates, seats left, the
 * categories' prices and the description. Its button is the only way to PackageReservation: it
 * opens the reservation for this trip in its own screen (ShowFragment), where the reservation's
 * close item and the payment steps can finish it. The button is off when no seats are left or the
 * trip has no bookable categories (the number 0 instead of a list), which the reservation needs.
 */
package com.miravex.infocamp.fragment.travel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.helper.FormBuildHelper;
import me.riddhimanadib.formmaster.listener.OnFormElementListener;
import me.riddhimanadib.formmaster.model.FormElement;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormObject;

/**
 * Shows one trip as a read-only form and offers its reservation; every value shown comes from the
 * trip map that newInstance put in the arguments.
 */
public class TripsDetails extends FragmentBase {
    /**
     * Set in onCreate from the "trip" argument and read by elements and onCreateView without a
     * null check, so the fragment must be built with newInstance.
     */
    private HashMap<String, Object> trip;

    /**
     * Kept empty because the framework recreates fragments through this constructor; the trip
     * returns through the arguments.
     */
    public TripsDetails() {
    }

    /**
     * The trip is copied into a HashMap, as the Bundle needs a Serializable; its nested lists go
     * along as they are.
     */
    public static TripsDetails newInstance(Map<String, Object> trip, String title) {
        HashMap<String, Object> argTrip = new HashMap<>();
        argTrip.putAll(trip);
        TripsDetails fragment = new TripsDetails();
        Bundle args = new Bundle();
        args.putSerializable("trip", argTrip);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The key names the row inside the form; the title is the label and the value the text shown.
     */
    private FormElement row(String key, String title, String value) {
        return new FormElement().setKey(key).setTitle(title).setValue(value).setType(FormElement.TYPE_READ_ONLY);
    }

    @SuppressWarnings("unchecked")
    private List<FormObject> elements() {
        List<FormObject> items = new ArrayList<>();
        items.add(new FormHeader().setTitle(getString(R.string.trip_details)));
        // title, trans_type, departure and arrival must be present, as toString is called on each.
        items.add(row("title", getString(R.string.trip), trip.get("title").toString()));
        items.add(row("trans_type", getString(R.string.traveling_method), trip.get("trans_type").toString()));
        // The stored date in the "dd-MM-yyyy" pattern is shown as weekday, day, short month name
        // and year.
        items.add(row("departure", getString(R.string.departing_on), Global.formatDate(trip.get("departure").toString(), "dd-MM-yyyy", "EEEE dd MMM yyyy")));
        items.add(row("arrival", getString(R.string.returning_on), Global.formatDate(trip.get("arrival").toString(), "dd-MM-yyyy", "EEEE dd MMM yyyy")));
        // The JSON number is a Double, so intValue makes 12.0 show as "12".
        items.add(row("seats", getString(R.string.available_seats), String.valueOf(((Number) trip.get("availableSeats")).intValue())));

        items.add(new FormHeader().setTitle(getString(R.string.price)));
        // When there are no bookable categories the field holds the number 0, which this check
        // skips; each list item needs cid, a title and a price.
        if (trip.get("categories") instanceof List) {
            for (Map<String, Object> cat : (List<Map<String, Object>>) trip.get("categories")) {
                // The price is parsed from its text, so both 150 and 150.0 give the same amount to
                // formatMoney.
                items.add(row("categories_" + cat.get("cid"), cat.get(Global.getTitleKey("ctitle")).toString(), Global.formatMoney(Float.parseFloat(cat.get("price").toString()))));
            }
        }
        if (trip.get("categories_n") instanceof List) {
            // These categories cannot be booked here, so their row shows the office notice instead
            // of a price.
            for (Map<String, Object> cat : (List<Map<String, Object>>) trip.get("categories_n")) {
                items.add(row("catn_" + cat.get("cid"), cat.get(Global.getTitleKey("ctitle")).toString(), getString(R.string.please_visit_our_office)));
            }
        }

        // The description is optional, and its header is added only with it.
        if (trip.get("description") != null) {
            items.add(new FormHeader().setTitle(getString(R.string.description)));
            items.add(new FormElement().setKey("description").setValue(trip.get("description").toString()).setType(FormElement.TYPE_READ_ONLY_MULTILINE));
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, trip stays null.
        if (getArguments() != null && getArguments().containsKey("trip")) {
            trip = (HashMap<String, Object>) getArguments().getSerializable("trip");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_form_with_button, container, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // Every row is read-only, so the form reports nothing.
        FormBuildHelper formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {
            @Override
            public void onClickListener(FormElement formElement) {
            }

            @Override
            public void onValueChanged(FormElement formElement) {
            }
        });
        // The rows must be added before refreshView draws them.
        formBuilder.addFormElements(elements());
        formBuilder.refreshView();

        Button reserve = (Button) v.findViewById(R.id.btnSubmit);
        reserve.setTypeface(App.TypefaceBold(getActivity()));
        reserve.setText(R.string.package_reservation);
        // The reservation needs a category list and a free seat: availableSeats 0.0 gives 0, and
        // categories 0 is no List, so either one disables the button.
        reserve.setEnabled(trip.get("categories") instanceof List
                && ((Number) trip.get("availableSeats")).intValue() > 0);
        reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.gaSendClick("Package Reservation");
                // The same map passes on, so the reservation sees the fields shown here.
                startFragment(PackageReservation.newInstance(trip));
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The simple class name, "TripsDetails", is reported as the screen.
        App.gaSendScreenName(getClass().getSimpleName());
    }
}
