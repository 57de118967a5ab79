/*
 * Shows an editable form of one trip's program and its rating options, built from a single server
 * fetch. loadData requests the trip, its program rows, the countries and the destinations. On
 * success it stores them in the fields, and initForm turns them into rating controls, one block of
 * selects, a date field and buttons per program row, and an add button. Edits to a row are sent at
 * once by the listener made in onCreateView, which reads the row's values back from the form by
 * keys built from the row id. Toggling or resending the rating notification, or deleting a row,
 * posts a request and then calls loadData, so the form is rebuilt from the server.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.malinskiy.materialicons.IconDrawable;
import com.malinskiy.materialicons.Iconify;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;
import com.vlonjatg.progressactivity.ProgressLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.helper.FormBuildHelper;
import me.riddhimanadib.formmaster.listener.OnFormElementListener;
import me.riddhimanadib.formmaster.model.FormElement;
import me.riddhimanadib.formmaster.model.FormHeader;

public class TripProgram extends FragmentBase {

    private ProgressLayout progressLayout;
    private FormBuildHelper formBuilder;
    /**
     * Starts as the copy taken from the arguments and is replaced by the server's trip on each
     * successful load; it must hold "tid" for every request, and "can_rate" before initForm runs.
     */
    private Map<String, Object> trip;
    /**
     * Lists from the last successful load, null until then; countries and destinations are also
     * handed on to AddTripProgram.
     */
    private ArrayList<Map<String, Object>> trip_program, countries, destinations;
    private String title;

    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Returns the name of the country whose "cid" equals value, read under the key from
     * Global.getTitleKey("name"); if no entry matches, value comes back unchanged. countries must
     * already be loaded, since a null list fails at the loop.
     */
    private String countryValueTransformer(String value) {
        for (Map<String, Object> data : countries)
            if (value.equals(data.get("cid"))) {
                value = data.get(Global.getTitleKey("name")).toString();
                break;
            }

        return value;
    }

    /**
     * Same lookup for destinations: matches on "id" and returns "name", or the given value when
     * nothing matches.
     */
    private String destinationValueTransformer(String value) {
        for (Map<String, Object> data : destinations)
            if (value.equals(data.get("id"))) {
                value = data.get("name").toString();
                break;
            }

        return value;
    }


    /**
     * Formats a time in milliseconds as day-month-year in the default time zone, the same pattern
     * the start-day field uses; any exception yields the text "xx" instead of a date.
     */
    private String getDate(long time) {
        try {
            Date date = new Date(time);
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            return df.format(date);
        } catch (Exception e) {
            return "xx";
        }
    }

    /**
     * Builds the whole form from trip, trip_program, countries and destinations, and needs
     * formBuilder and progressLayout, so it can run only after onCreateView. Names and ids are
     * gathered in parallel, so index n of each pair describes the same entry; a null list just
     * leaves its select without options.
     */
    private void initForm() {
        ArrayList<String> countryNames = new ArrayList<>();
        ArrayList<String> countriesIds = new ArrayList<>();

        if (countries != null) {
            for (Map<String, Object> data : countries) {
                countryNames.add(data.get(Global.getTitleKey("name")).toString());
                countriesIds.add(data.get("cid").toString());
            }
        }

        ArrayList<String> destinationsNames = new ArrayList<>();
        ArrayList<String> destinationsIds = new ArrayList<>();

        if (destinations != null) {
            for (Map<String, Object> data : destinations) {
                destinationsNames.add(data.get("name").toString());
                destinationsIds.add(data.get("id").toString());
            }
        }

        ArrayList<String> days = new ArrayList<>();
        // Choices 1 to 30 serve as both label and value for the days and the nights selects.
        for (int i = 1; i <= 30; i++) {
            days.add(String.valueOf(i));
        }

        List formItems = new ArrayList<>();

        // The switch is on unless can_rate is exactly "no"; for example "yes" turns it on and also
        // adds the resend button below. A trip without can_rate fails here.
        boolean send_notification_to_travelers = !trip.get("can_rate").equals("no");

        formItems.add(
                new FormHeader()
                        .setTitle(getString(R.string.trip_rating_options))
        );

        // Every element carries an Integer tag: the trip id on trip-level items, the program row
        // id on row items, which onClickListener reads for destination details and delete.
        formItems.add(
                new FormElement()
                        .setKey("trip_ratings")
                        .setTag(Integer.valueOf(trip.get("tid").toString()))
                        .setTitle(getString(R.string.trip_ratings))
                        .setType(FormElement.TYPE_BUTTON)
        );

        formItems.add(
                new FormElement()
                        .setKey("send_notification_to_travelers")
                        .setTag(Integer.valueOf(trip.get("tid").toString()))
                        .setTitle(getString(R.string.allow_travelers_to_rate_this_trip))
                        .setType(FormElement.TYPE_SWITCH)
                        .setChecked(send_notification_to_travelers)
        );

        if (send_notification_to_travelers) {

            formItems.add(
                    new FormElement()
                            .setKey("resend_notification_to_travelers")
                            .setTag(Integer.valueOf(trip.get("tid").toString()))
                            .setTitle(getString(R.string.resend_notification_to_travelers))
                            .setType(FormElement.TYPE_BUTTON)
            );
        }

        if (trip_program != null) {

            for (int i = 0; i < trip_program.size(); ++i) {

                // Numbers the row headings from 1 for display only.
                int no = i + 1;

                // The row id is both the tag and the key suffix of each row field, so id 7 gives
                // "country[7]", "days[7]" and so on; that is how onValueChanged finds the sibling
                // fields of an edited row. An id that is not an integer fails in Integer.valueOf.
                String id = trip_program.get(i).get("id").toString();

                // start_day is stored in seconds
                long startDayMillis = Long.parseLong(trip_program.get(i).get("start_day").toString()) * 1000;

                formItems.add(
                        new FormHeader()
                                .setTitle(getString(R.string.destination) + " #" + no)
                );

                formItems.add(
                        new FormElement()
                                .setTitle(getString(R.string.country))
                                .setTag(Integer.valueOf(id))
                                .setKey("country[" + id + "]")
                                .setOptions(countryNames)
                                .setOptionsValues(countriesIds)
                                .setSelectedValue(trip_program.get(i).get("country").toString())
                                .setType(FormElement.TYPE_SELECT)
                );

                formItems.add(
                        new FormElement()
                                .setTitle(getString(R.string.destination))
                                .setTag(Integer.valueOf(id))
                                .setKey("destination[" + id + "]")
                                .setOptions(destinationsNames)
                                .setOptionsValues(destinationsIds)
                                .setSelectedValue(trip_program.get(i).get("destination").toString())
                                .setType(FormElement.TYPE_SELECT)
                );

                // The stored seconds, turned into milliseconds above, are shown as dd-MM-yyyy;
                // onValueChanged divides the picked date by 1000 to send seconds back.
                formItems.add(
                        new FormElement()
                                .setTitle(getString(R.string.start_day))
                                .setTag(Integer.valueOf(id))
                                .setKey("start_day[" + id + "]")
                                .setDateFormat("dd-MM-yyyy")
                                .setValue(getDate(startDayMillis))
                                .setType(FormElement.TYPE_DATE)

                );

                formItems.add(
                        new FormElement()
                                .setTitle(getString(R.string.no_of_days))
                                .setTag(Integer.valueOf(id))
                                .setKey("days[" + id + "]")
                                .setOptions(days)
                                .setOptionsValues(days)
                                .setSelectedValue(trip_program.get(i).get("days").toString())
                                .setType(FormElement.TYPE_SELECT)
                );

                // The server field is no_nights, but the form key and the name sent by
                // updateProgram are no_of_nights.
                formItems.add(
                        new FormElement()
                                .setTitle(getString(R.string.no_of_nights))
                                .setTag(Integer.valueOf(id))
                                .setKey("no_of_nights[" + id + "]")
                                .setOptions(days)
                                .setOptionsValues(days)
                                .setSelectedValue(trip_program.get(i).get("no_nights").toString())
                                .setType(FormElement.TYPE_SELECT)
                );

                // All rows share the keys destination_details and delete; only the tag tells the
                // rows apart.
                formItems.add(
                        new FormElement()
                                .setKey("destination_details")
                                .setTag(Integer.valueOf(trip_program.get(i).get("id").toString()))
                                .setTitle(getString(R.string.destination_details))
                                .setType(FormElement.TYPE_BUTTON)
                );

                formItems.add(
                        new FormElement()
                                .setKey("delete")
                                .setTag(Integer.valueOf(trip_program.get(i).get("id").toString()))
                                .setTitle(getString(R.string.delete))
                                .setType(FormElement.TYPE_BUTTON)
                );
            }
        }

        // An empty header separates the add button from the last row.
        formItems.add(
                new FormHeader()
                        .setTitle("")
        );

        formItems.add(
                new FormElement()
                        .setKey("add_program")
                        .setTag(Integer.valueOf(trip.get("tid").toString()))
                        .setTitle(getString(R.string.add_program))
                        .setType(FormElement.TYPE_BUTTON)
        );

        // The elements replace whatever the builder held, so each reload rebuilds the form.
        formBuilder.addFormElements(formItems);
        formBuilder.refreshView();
        progressLayout.showContent();
    }

    private void loadData() {
        // Fetches the trip, its program rows, countries and destinations in one request. Only a
        // "success" status builds the form. Any other status shows the error view of a failure.
        progressLayout.showLoading();

        // Path parts of the request; the trip id selects whose program is returned.
        String[] params = {"trips", "tripProgram", trip.get("tid").toString()};

        App.getAPI().reqURL(params, false, new ApiHandler() {
            @Override
            public void onFailure(String throwable) {
                // The answer can arrive after the fragment is detached, when getContext and
                // getString no longer work, so the callback stops there.
                if (!isAdded()) return;
                IconDrawable icon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_alert_circle).colorRes(android.R.color.darker_gray);
                progressLayout.showError(icon, getString(R.string.error), getString(R.string.something_went_wrong), getString(R.string.try_again), errorClickListener);
            }

            @Override
            public void onFinish(Map<String, Object> result) {
                if (!isAdded()) return;
                if (result.get("status").equals("success")) {

                    trip_program = (ArrayList<Map<String, Object>>) result.get("trip_program");
                    countries = (ArrayList<Map<String, Object>>) result.get("countries");
                    destinations = (ArrayList<Map<String, Object>>) result.get("destinations");
                    // Replacing trip also refreshes can_rate, which decides the switch state when
                    // initForm runs next.
                    trip = (Map<String, Object>) result.get("trip");

                    initForm();
                } else {
                    // The status text is passed as the failure message, so a refused load shows
                    // the same error view as a failed request.
                    onFailure(result.get("status").toString());
                }
            }
        });
    }

    /**
     * Copies the trip into a HashMap so it can go into the Bundle with putSerializable; the copy
     * is shallow, so its values must be serializable too for the arguments to be saved.
     */
    public static TripProgram newInstance(Map<String, Object> trip, String title) {
        HashMap<String, Object> data = new HashMap<>();
        data.putAll(trip);

        TripProgram fragment = new TripProgram();
        Bundle args = new Bundle();
        args.putSerializable("trip", data);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }


    public TripProgram() {
        // Required empty public constructor
    }

    /**
     * Reads the title from the arguments on first use and keeps it for later calls.
     */
    public String getTitle() {
        if (title == null) {
            assert getArguments() != null;
            this.title = getArguments().getString("title");
        }

        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "trip" argument the field stays null and the first loadData fails on trip.get.
        if (getArguments() != null && getArguments().containsKey("trip")) {
            this.trip = (HashMap<String, Object>) getArguments().getSerializable("trip");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        RecyclerView formRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressLayout = (ProgressLayout) rootView.findViewById(R.id.progress);

        // One listener handles the switch, the edits to row fields and every button click.
        formBuilder = new FormBuildHelper(getActivity(), formRecyclerView, new OnFormElementListener() {
            @Override
            public void onValueChanged(FormElement updatedFormElement) {
                // Toggling the switch sends its new value through sendNotification, which reloads
                // the whole form.
                if (updatedFormElement.getKey().equalsIgnoreCase("send_notification_to_travelers")) {

                    System.out.println("can_rate: " + updatedFormElement.getValue());

                    sendNotification(updatedFormElement.getValue());
                }

                // An edit to any of a row's five fields sends all five current values of that row,
                // not just the changed one.
                if (updatedFormElement.getKey().contains("country") ||
                        updatedFormElement.getKey().contains("destination") ||
                        updatedFormElement.getKey().contains("start_day") ||
                        updatedFormElement.getKey().contains("days") ||
                        updatedFormElement.getKey().contains("no_of_nights") ) {

                    // The tag is the program row id set in initForm, used both for the sibling
                    // keys and for the request path.
                    final Integer tag = (Integer) updatedFormElement.getTag();

                    RequestParams params = new RequestParams();

                    params.add("days", formBuilder.getFormElement("days[" + tag + "]").getSelectedValue());
                    params.add("no_of_nights", formBuilder.getFormElement("no_of_nights[" + tag + "]").getSelectedValue());

                    // The picked date in milliseconds becomes seconds, as start_day is stored,
                    // e.g. 1500000000000 becomes 1500000000.
                    long start_day = formBuilder.getFormElement("start_day[" + tag + "]").getDate().getTime() / 1000;

                    Log.e("ssss", String.valueOf(start_day));
                    params.add("start_day", String.valueOf(start_day));

                    params.add("country", formBuilder.getFormElement("country[" + tag + "]").getSelectedValue());
                    params.add("destination", formBuilder.getFormElement("destination[" + tag + "]").getSelectedValue());

                    // The progress dialog stays up until one of the two callbacks dismisses it.
                    progressHud.show();

                    String[] urlParams = {"trips", "updateProgram", String.valueOf(tag)};

                    // A success only shows a toast and the form is not reloaded. A refused update
                    // shows an error instead; a failure just hides the dialog.
                    App.getAPI().reqURL(urlParams, params, false, new ApiHandler() {

                        @Override
                        public void onFailure(String throwable) {
                            progressHud.dismiss();
                        }

                        @Override
                        public void onFinish(Map<String, Object> result) {

                            App.LogInfo("INFO: " + result.toString());
                            progressHud.dismiss();

                            if (result.get("status").equals("success"))
                                Toast.makeText(getContext(), R.string.record_has_been_updated, Toast.LENGTH_SHORT).show();
                            else
                                Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
                        }
                    });
                }
            }

            @Override
            public void onClickListener(FormElement element) {

                // Only the part before the first " - " is kept as a prefix for child titles, e.g.
                // "Camp - Program" gives "Camp - " plus the child's own label; a title without " -
                // " is used whole.
                String[] titleArr = getTitle().split(" - ");

                if (element.getKey().equalsIgnoreCase("trip_ratings"))
                    TripProgram.this.showFragment(TripRatings.newInstance(trip.get("tid").toString(), titleArr[0] + " - " + getString(R.string.trip_ratings)), "trip_program");


                // The row id from the tag selects which destination's details open.
                if (element.getKey().equalsIgnoreCase("destination_details"))
                    startFragment(DestinationDetails.newInstance(String.valueOf(element.getTag()), titleArr[0] + " - " + getString(R.string.destination_details)));


                // The already loaded countries and destinations are passed along, so the new
                // fragment gets the same option lists.
                if (element.getKey().equalsIgnoreCase("add_program"))
                    TripProgram.this.showFragment(AddTripProgram.newInstance(trip.get("tid").toString(), titleArr[0] + " - " + getString(R.string.add_program), countries, destinations), "trip_program");


                if (element.getKey().equalsIgnoreCase("resend_notification_to_travelers")) {
                    // Resending posts can_rate "1", the same request the switch makes, and then
                    // reloads.
                    sendNotification("1");
                }

                if (element.getKey().equalsIgnoreCase("delete")) {

                    // Only the yes button sends the delete request; no just closes the dialog.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setMessage(getString(R.string.are_you_sure));
                    alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            progressHud.show();

                            String[] params = {"trips", "deleteProgram", String.valueOf(element.getTag())};

                            App.getAPI().reqURL(params, null, false, new ApiHandler() {

                                @Override
                                public void onFailure(String throwable) {
                                    progressHud.dismiss();
                                }

                                @Override
                                public void onFinish(Map<String, Object> result) {

                                    App.LogInfo("INFO: " + result.toString());
                                    progressHud.dismiss();

                                    // Reloads after any answer, whatever its status, so the form
                                    // shows the rows the server now holds; a failed request leaves
                                    // the form as it was.
                                    loadData();
                                }
                            });
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            }
        });

        // The first load starts only now, once the form builder and the progress layout exist.
        loadData();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // GA send screen name
        App.gaSendScreenName(getClass().getSimpleName());
    }

    /**
     * Posts the given can_rate value for the trip and reloads after any answer, so the switch and
     * the resend button follow the server's stored value. A failed request only hides the dialog
     * and leaves the switch where the user set it.
     */
    public void sendNotification(String allow_travelers_to_rate_this_trip) {

        RequestParams params = new RequestParams();

        params.add("can_rate", allow_travelers_to_rate_this_trip);

        progressHud.show();

        String[] urlParams = {"trips", "sendNotificationToTravelers", trip.get("tid").toString()};

        App.getAPI().reqURL(urlParams, params, false, new ApiHandler() {

            @Override
            public void onFailure(String throwable) {
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> result) {

                App.LogInfo("INFO: " + result.toString());
                progressHud.dismiss();

                loadData();
            }
        });
    }
}
