/*
 * Fetches one trip's program from trips/tripProgram and shows it as a read-only form. It starts
 * with an optional evaluation button, then for each stop a numbered header, country, destination,
 * days, nights and a details button. The trip map arrives in the argument Bundle, onCreate
 * restores it, and onCreateView builds the form helper and calls loadData. On success the handler
 * stores the program, the country and destination lookup lists and a fresh trip map, then initForm
 * turns ids into names through the two lookups. Button clicks are routed by element key:
 * "destination_details" opens MyDestinationDetails for the tagged program row, and
 * "trip_evaluation" opens MyTripEvaluation for the trip.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.malinskiy.materialicons.IconDrawable;
import com.malinskiy.materialicons.Iconify;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;
import com.vlonjatg.progressactivity.ProgressLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.helper.FormBuildHelper;
import me.riddhimanadib.formmaster.listener.OnFormElementListener;
import me.riddhimanadib.formmaster.model.FormElement;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormObject;

public class MyTripProgram extends FragmentBase {

    private FormBuildHelper formBuilder;
    private String title;
    private Map<String, Object> trip;
    private ProgressLayout progressLayout;
    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    /**
     * Filled from the same successful response before initForm reads them: the program rows plus
     * the country and destination lookup lists.
     */
    private ArrayList<Map<String, Object>> trip_program;
    private ArrayList<Map<String, Object>> countries;
    private ArrayList<Map<String, Object>> destinations;

    /**
     * Scans countries for an entry whose "cid" equals id and returns its name under the key from
     * Global.getTitleKey("name"). With no match, the id itself is shown, so id "7" without a "cid"
     * of "7" displays "7". The match uses String.equals, so it only succeeds when the stored "cid"
     * is a String.
     */
    private String countryValueTransformer(String id) {
        String value = id;
        for (Map<String, Object> country : countries) {
            if (id.equals(country.get("cid"))) {
                value = country.get(Global.getTitleKey("name")).toString();
                break;
            }
        }
        return value;
    }

    /**
     * Same lookup as for countries, but matches "id" in destinations and returns the plain "name";
     * an unmatched id is returned unchanged.
     */
    private String destinationValueTransformer(String id) {
        String value = id;

        for (Map<String, Object> destination : destinations) {
            if (id.equals(destination.get("id"))) {
                value = destination.get("name").toString();
                break;
            }
        }
        return value;
    }

    private void initForm() {

        List<FormObject> items = new ArrayList<>();

        // The evaluation button is added only when "traveler_can_rate" is exactly "yes"; its tag
        // holds the trip's "tid" parsed as an Integer.
        if (trip.get("traveler_can_rate").equals("yes")) {
            items.add(new FormElement().setKey("trip_evaluation").setTag(Integer.valueOf(trip.get("tid").toString())).setTitle(getString(R.string.trip_evaluation)).setType(FormElement.TYPE_BUTTON));
        }

        // A null program shows the empty state instead, while an empty list takes this branch and
        // shows content with no destination blocks.
        if (trip_program != null) {
            int i;
            for (i = 0; i < trip_program.size(); i++) {

                // Numbering starts at 1, so i = 0 gives "#1".
                items.add(new FormHeader().setTitle(getString(R.string.destination) + " #" + (i + 1)));
                items.add(new FormElement().setTitle(getString(R.string.country)).setValue(countryValueTransformer(trip_program.get(i).get("country").toString())).setType(FormElement.TYPE_READ_ONLY));
                items.add(new FormElement().setTitle(getString(R.string.destination)).setValue(destinationValueTransformer(trip_program.get(i).get("destination").toString())).setType(FormElement.TYPE_READ_ONLY));
                items.add(new FormElement().setTitle(getString(R.string.no_of_days)).setValue(trip_program.get(i).get("days").toString()).setType(FormElement.TYPE_READ_ONLY));
                items.add(new FormElement().setTitle(getString(R.string.no_of_nights)).setValue(trip_program.get(i).get("no_nights").toString()).setType(FormElement.TYPE_READ_ONLY));
                // The tag is the program row's "id" parsed as an Integer, e.g. "12" becomes 12,
                // and the click handler turns it back into "12" for MyDestinationDetails.
                items.add(new FormElement().setKey("destination_details").setTag(Integer.valueOf(trip_program.get(i).get("id").toString())).setTitle(getString(R.string.destination_details)).setType(FormElement.TYPE_BUTTON));

            }
            progressLayout.showContent();
        } else {
            IconDrawable iconDrawable = new IconDrawable(getContext(), Iconify.IconValue.zmdi_flight_takeoff).colorRes(
                    android.R.color.darker_gray);
            progressLayout.showEmpty(iconDrawable, getString(R.string.empty), getString(R.string.no_program_added));
        }

        // Runs in both branches, so an evaluation button built above is still added when the empty
        // state is shown.
        formBuilder.addFormElements(items);
        formBuilder.refreshView();
    }


    /**
     * The request uses "tid" from the trip passed in arguments; the server's "trip" then replaces
     * that map before initForm reads its rating flag.
     */
    private void loadData() {
        progressLayout.showLoading();

        App.getAPI().reqURL(new String[]{"trips", "tripProgram", trip.get("tid").toString()}, false, new ApiHandler() {
            @Override
            public void onFailure(String errorMsg) {
                IconDrawable iconDrawable = new IconDrawable(getContext(), Iconify.IconValue.zmdi_alert_circle).colorRes(
                        android.R.color.darker_gray);
                progressLayout.showError(iconDrawable, getString(R.string.error), getString(R.string.something_went_wrong), getString(R.string.try_again),
                        errorClickListener);
            }

            @Override
            public void onFinish(Map<String, Object> response) {
                // Any other status leaves the layout in its loading state and builds no form.
                if (response.get("status").equals("success")) {
                    trip_program = (ArrayList<Map<String, Object>>) response.get("trip_program");
                    countries = (ArrayList<Map<String, Object>>) response.get("countries");
                    destinations = (ArrayList<Map<String, Object>>) response.get("destinations");
                    trip = (Map<String, Object>) response.get("trip");
                    initForm();
                }
            }
        });
    }

    public MyTripProgram() {
    }

    /**
     * Copies the given map into a HashMap so it can be stored as Serializable; only the trip and
     * the title go into the Bundle.
     */
    public static MyTripProgram newInstance(Map<String, Object> trip, String title) {
        HashMap<String, Object> mTrip = new HashMap<>();
        mTrip.putAll(trip);
        MyTripProgram fragment = new MyTripProgram();
        Bundle args = new Bundle();
        args.putSerializable("trip", mTrip);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reads the title from the arguments on first use and caches it in the field.
     */
    public String getTitle() {
        if (title == null) {
            assert getArguments() != null;
            title = getArguments().getString("title");
        }

        return title;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Shows the thank-you alert only for the evaluation request code together with RESULT_OK.
        if (requestCode == MyTripEvaluation.REQUEST_TRIP_EVALUATION && resultCode == RESULT_OK) {
            Global.alert(R.string.done, R.string.thank_you_your_evaluation_has_been_successfully_submitted, getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("trip")) {
            trip = (HashMap<String, Object>) getArguments().getSerializable("trip");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        progressLayout = view.findViewById(R.id.progress);
        formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {

            @Override
            public void onValueChanged(FormElement formElement) {

            }

            @Override
            public void onClickListener(FormElement formElement) {

                // The part before the first " - " is reused as a prefix, so "Summer Camp -
                // Program" yields "Summer Camp - Destination details"; a title with no separator
                // is used whole.
                String[] titleParts = getTitle().split(" - ");

                if (formElement.getKey().equalsIgnoreCase("destination_details")) {
                    startFragment(MyDestinationDetails.newInstance(String.valueOf(formElement.getTag()), titleParts[0] + " - " + getString(R.string.destination_details)));
                }
                if (formElement.getKey().equalsIgnoreCase("trip_evaluation")) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("tripId", trip.get("tid").toString());
                    // The trip id goes into the data map that MyTripEvaluation reads in onCreate;
                    // the tag "my_trip_program" is passed along with the new fragment.
                    showFragment(MyTripEvaluation.newInstance(data, titleParts[0] + " - " + getString(R.string.trip_evaluation)), "my_trip_program");
                }
            }


        });

        // Called after progressLayout and formBuilder are assigned, since both the callbacks and
        // initForm use them.
        loadData();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(this.getClass().getSimpleName());
    }
}
