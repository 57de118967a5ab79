/*
 * Collects a trip program (country, destination, number of days and number of nights) and posts it
 * for the trip whose id comes in the fragment arguments. newInstance packs the trip id and the
 * country and destination lists into the bundle, onCreate reads them back, and onCreateView
 * creates the form builder and then calls initForm to fill it. Each country and destination select
 * shows a name but holds an id. The submit handler checks all four selects and either shows one
 * alert listing what is missing or sends the chosen values. A successful response goes back, and
 * any other outcome shows an error alert.
 */
package com.miravex.infocamp.fragment.travel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.malinskiy.materialicons.IconDrawable;
import com.malinskiy.materialicons.Iconify;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;
import com.vlonjatg.progressactivity.ProgressLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.helper.FormBuildHelper;
import me.riddhimanadib.formmaster.listener.OnFormElementListener;
import me.riddhimanadib.formmaster.model.FormElement;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormObject;

public class AddTripProgram extends FragmentBase {
    /**
     * Trip id taken from the arguments, used as the last URL segment of the submit request.
     */
    private String tripId;
    /**
     * Country records, each read for its "cid" and for its name under the key
     * Global.getTitleKey("name") returns; while null, the country select gets no options.
     */
    private ArrayList<Map<String, Object>> countries;
    /**
     * Destination records, each read for its "id" and "name"; while null, the destination select
     * gets no options.
     */
    private ArrayList<Map<String, Object>> destinations;
    /**
     * Created in onCreateView; initForm and the submit handler both use it, so neither may run
     * before the view exists.
     */
    private FormBuildHelper formBuilder;
    private ProgressLayout progressLayout;

    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    private String countryValueTransformer(String value) {
        String name = value;
        for (Map<String, Object> country : countries) {
            if (value.equals(country.get("cid"))) {
                name = country.get(Global.getTitleKey("name")).toString();
                break;
            }
        }
        return name;
    }

    private String destinationValueTransformer(String value) {
        String name = value;
        for (Map<String, Object> destination : destinations) {
            if (value.equals(destination.get("id"))) {
                name = destination.get("name").toString();
                break;
            }
        }
        return name;
    }

    /**
     * Builds parallel label and value lists, so the label at index i pairs with the id at index i;
     * the select shows names but reports ids.
     */
    private void initForm() {
        ArrayList<String> countryOptions = new ArrayList<>();
        ArrayList<String> countryValues = new ArrayList<>();
        if (countries != null) {
            for (Map<String, Object> country : countries) {
                countryOptions.add(country.get(Global.getTitleKey("name")).toString());
                countryValues.add(country.get("cid").toString());
            }
        }
        ArrayList<String> destinationOptions = new ArrayList<>();
        ArrayList<String> destinationValues = new ArrayList<>();
        if (destinations != null) {
            for (Map<String, Object> destination : destinations) {
                System.out.println("destination: " + destination);
                destinationOptions.add(destination.get("name").toString());
                destinationValues.add(destination.get("id").toString());
            }
        }
        // One list holding "1" to "30" serves as both labels and values for days and nights, so
        // the selected value is the number itself, such as "7".
        ArrayList<String> numbers = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            numbers.add(String.valueOf(i));
        }
        // The order added here is the order on screen: a titled header, the four selects, an empty
        // header, then the button whose "submit" key the click listener matches.
        List<FormObject> formElements = new ArrayList<>();
        formElements.add(new FormHeader().setTitle(getString(R.string.trip_program)));
        formElements.add(new FormElement()
                .setKey("country")
                .setTitle(getString(R.string.country))
                .setOptions(countryOptions)
                .setOptionsValues(countryValues)
                .setType(FormElement.TYPE_SELECT)
        );
        formElements.add(new FormElement()
                .setKey("destination")
                .setTitle(getString(R.string.destination))
                .setOptions(destinationOptions)
                .setOptionsValues(destinationValues)
                .setType(FormElement.TYPE_SELECT)
        );
        formElements.add(new FormElement()
                .setKey("days")
                .setTitle(getString(R.string.no_of_days))
                .setOptions(numbers)
                .setOptionsValues(numbers)
                .setType(FormElement.TYPE_SELECT)
        );
        formElements.add(new FormElement()
                .setKey("no_of_nights")
                .setTitle(getString(R.string.no_of_nights))
                .setOptions(numbers)
                .setOptionsValues(numbers)
                .setType(FormElement.TYPE_SELECT)
        );
        formElements.add(new FormHeader().setTitle(""));
        formElements.add(new FormElement().setKey("submit").setType(FormElement.TYPE_BUTTON).setTitle(getString(R.string.submit)));
        // The elements replace whatever the builder held.
        formBuilder.addFormElements(formElements);
        formBuilder.refreshView();
    }

    private void loadData() {
        progressLayout.showLoading();
        String[] url_segments = {"trips", "tripProgram", tripId};
        App.getAPI().reqURL(
                url_segments,
                false,
                new ApiHandler() {
                    @Override
                    public void onFailure(String error) {
                        IconDrawable drawable = new IconDrawable(getContext(), Iconify.IconValue.zmdi_alert_circle).colorRes(android.R.color.darker_gray);
                        progressLayout.showError(
                                drawable,
                                AddTripProgram.this.getString(R.string.error),
                                AddTripProgram.this.getString(R.string.something_went_wrong),
                                AddTripProgram.this.getString(R.string.try_again),
                                errorClickListener);
                    }

                    @Override
                    public void onFinish(Map<String, Object> data) {
                        if (data.get("status").equals("success")) {
                            countries = (ArrayList<Map<String, Object>>) data.get("countries");
                            destinations = (ArrayList<Map<String, Object>>) data.get("destinations");
                        }
                    }
                }
        );
    }

    /**
     * Puts the trip id, both lists and a "title" entry into the argument bundle. The lists go in
     * as Serializable, which is why they are typed ArrayList. "title" is not read in this class.
     */
    public static AddTripProgram newInstance(String tripId, String entity_name, ArrayList<Map<String, Object>> countries, ArrayList<Map<String, Object>> destinations) {
        AddTripProgram myFragment = new AddTripProgram();
        Bundle args = new Bundle();
        args.putString("tripId", tripId);
        args.putSerializable("countries", countries);
        args.putSerializable("destinations", destinations);
        args.putString("title", entity_name);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields whose entries are not read stay null, and initForm then builds selects with no
        // options.
        if (getArguments() != null) {
            if (getArguments().containsKey("tripId")) {
                tripId = getArguments().getString("tripId");
            }
            if (getArguments().containsKey("destinations")) {
                countries = (ArrayList<Map<String, Object>>) getArguments().getSerializable("countries");
            }
            if (getArguments().containsKey("destinations")) {
                destinations = (ArrayList<Map<String, Object>>) getArguments().getSerializable("destinations");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the shared form layout; the builder draws the form into its RecyclerView.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressLayout = (ProgressLayout) view.findViewById(R.id.progress);

        // Only clicks are handled; the chosen values are read back from the builder when submit is
        // pressed.
        formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {
            @Override
            public void onValueChanged(FormElement formElement) {
            }

            @Override
            public void onClickListener(FormElement formElement) {
                // Each empty select appends one message line, so every missing choice shows in one
                // alert. For example, with only a country chosen the alert lists three lines.
                if (formElement.getKey().equalsIgnoreCase("submit")) {
                    StringBuilder sb = new StringBuilder();

                    if (formBuilder.getFormElement("country").isEmpty())
                        sb.append(String.format("%s\n", AddTripProgram.this.getString(R.string.please_select_country)));
                    if (formBuilder.getFormElement("destination").isEmpty())
                        sb.append(String.format("%s\n", AddTripProgram.this.getString(R.string.please_select_destination)));
                    if (formBuilder.getFormElement("days").isEmpty())
                        sb.append(String.format("%s\n", AddTripProgram.this.getString(R.string.please_select_no_of_days)));
                    if (formBuilder.getFormElement("no_of_nights").isEmpty())
                        sb.append(String.format("%s\n", AddTripProgram.this.getString(R.string.please_select_no_of_nights)));

                    // Any message blocks the request; nothing is sent until all four selects have
                    // a value.
                    if (sb.length() > 0) {
                        Global.alert(getString(R.string.error), sb.toString(), AddTripProgram.this.getActivity());
                    } else {
                        // Sends the selected values rather than the labels: the country's cid, the
                        // destination's id, and the day and night counts.
                        RequestParams params = new RequestParams();
                        params.add("days", formBuilder.getFormElement("days").getSelectedValue());
                        params.add("no_of_nights", formBuilder.getFormElement("no_of_nights").getSelectedValue());
                        params.add("country", formBuilder.getFormElement("country").getSelectedValue());
                        params.add("destination", formBuilder.getFormElement("destination").getSelectedValue());
                        // progressHud comes from FragmentBase; both callbacks below dismiss it, so
                        // it does not stay up after the request ends.
                        progressHud.show();
                        // The trip id is the last segment, naming the trip the program is added
                        // to.
                        String[] url_segments = {"trips", "addProgram", tripId};
                        App.getAPI().reqURL(
                                url_segments,
                                params,
                                false,
                                new ApiHandler() {
                                    @Override
                                    public void onFailure(String error) {
                                        progressHud.dismiss();
                                        Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
                                    }

                                    @Override
                                    public void onFinish(Map<String, Object> data) {
                                        App.LogInfo("INFO: " + data.toString());
                                        progressHud.dismiss();
                                        // Only a saved entry closes the screen; otherwise the
                                        // entry stays on it under an error, as after a failure.
                                        if (data.get("status").equals("success"))
                                            back();
                                        else
                                            Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
                                    }
                                }
                        );
                    }
                }
            }
        });
        // Must come after the builder is created, because initForm adds its elements to it.
        initForm();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen under the class's simple name each time the fragment starts.
        App.gaSendScreenName(getClass().getSimpleName());
    }
}
