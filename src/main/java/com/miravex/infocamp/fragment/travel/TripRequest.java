/*
 * Shows a trip request form to logged-in users and posts the filled form to the server. When the
 * view is created, a guest sees a registration prompt whose button opens SelectCountry for a
 * result, while a logged-in user goes straight to loadData. A RESULT_OK under REQUEST_LOGIN also
 * runs loadData, which fetches the countries and then calls initForm to build the form from them.
 * The form builder is created in onCreateView, and loadData, initForm and submit all need it. Its
 * button click runs submit, which checks the required fields, sends the form map and, on success,
 * rebuilds the form.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Intent;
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
import com.miravex.infocamp.fragment.SelectCountry;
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

public class TripRequest extends FragmentBase {

    /**
     * Country maps from the server, each read for the localized "name" title key and for "cid".
     * Only the success path of loadData sets this, and initForm needs it to be non-null.
     */
    private ArrayList<Map<String, Object>> countries;
    /**
     * Holds the form elements by key: submit reads them and onValueChanged adjusts the return
     * date's minimum.
     */
    private FormBuildHelper formBuilder;
    private LinearLayout rootView;
    /**
     * Shows either the registration error view or the form content.
     */
    private ProgressLayout progressLayout;
    /**
     * Logs the click, then opens country selection under REQUEST_LOGIN, so onActivityResult can
     * load the form once that screen reports RESULT_OK.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App.gaSendClick("Register");
            SelectCountry selectCountry = SelectCountry.newInstance();
            startFragmentForResult(selectCountry, Global.REQUEST_LOGIN);
        }
    };

    /**
     * Builds every form element from countries, showing each country's name and submitting its
     * cid. The keys and values lists are filled together, so option i always matches value i.
     */
    private void initForm() {

        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // A country map that lacks either key throws here on toString, and the form is not built.
        for (Map<String, Object> c : countries) {
            keys.add(c.get(Global.getTitleKey("name")).toString());
            values.add(c.get("cid").toString());
        }

        // A "none" option with an empty value goes first, so the second and third destinations can
        // be left unset. For example, countries A (cid 5) and B (cid 7) give [none, A, B] with
        // values ["", "5", "7"].
        ArrayList<String> keys2 = new ArrayList<>();
        ArrayList<String> values2 = new ArrayList<>();
        keys2.add(getString(R.string.none));
        values2.add("");
        keys2.addAll(keys);
        values2.addAll(values);

        List<FormObject> formItems = new ArrayList<>();

        FormElement elem;
        FormHeader header;

        header = new FormHeader()
                .setTitle(getString(R.string.trip_details));
        formItems.add(header);

        
        // The selection element is used for every picker here; the same type is given to
        // the travelers counts below.
        elem = new FormElement()
                .setKey("from")
                .setTitle(getString(R.string.flying_from))
                .setOptions(keys)
                .setOptionsValues(values)
                .setType(FormElement.TYPE_SELECT)
                .setRequired(true);

        formItems.add(elem);

        // The first destination uses the list without "none", and submit rejects it while it is
        // still empty.
        elem = new FormElement()
                .setKey("to1")
                .setTitle(getString(R.string._1st_destination))
                .setOptions(keys)
                .setOptionsValues(values)
                .setType(FormElement.TYPE_SELECT)
                .setRequired(true);

        formItems.add(elem);

        // submit does not check to2 or to3, so they are sent as whatever the user left selected.
        elem = new FormElement()
                .setKey("to2")
                .setTitle(getString(R.string._2nd_destination))
                .setOptions(keys2)
                .setOptionsValues(values2)
                .setHint(getString(R.string.optional))
                .setType(FormElement.TYPE_SELECT)
                .setRequired(true);

        formItems.add(elem);

        elem = new FormElement()
                .setKey("to3")
                .setTitle(getString(R.string._3rd_destination))
                .setOptions(keys2)
                .setOptionsValues(values2)
                .setType(FormElement.TYPE_SELECT)
                .setHint(getString(R.string.optional))
                .setRequired(true);

        formItems.add(elem);


        header = new FormHeader()
                .setTitle(getString(R.string.traveling_dates));
        formItems.add(header);

        // For the date element the minimum is one second before now so today can still be
        // picked.
        elem = new FormElement()
                .setKey("leaving_on")
                .setDateFormat("dd-MM-yyyy")
                .setTitle(getString(R.string.departing_on))
                .setType(FormElement.TYPE_DATE)
                .setDateMin(System.currentTimeMillis() - 1000)
                .setRequired(true);

        formItems.add(elem);

        // Its starting minimum matches the departure date's; onValueChanged later raises it to one
        // day after the chosen departure.
        elem = new FormElement()
                .setKey("returning_on")
                .setDateFormat("dd-MM-yyyy")
                .setTitle(getString(R.string.returning_on))
                .setDateMin(System.currentTimeMillis() - 1000)
                .setType(FormElement.TYPE_DATE)
                .setRequired(true);

        formItems.add(elem);


        // keys2 is reused for the traveler counts: eleven options, "0" through "10", with no
        // separate option values.
        keys2 = new ArrayList<>();
        for (int i = 0; i <= 10; ++i) {
            keys2.add("" + i);
        }

        header = new FormHeader()
                .setTitle(getString(R.string.travelers));
        formItems.add(header);

        // Adults start at "1", while children and infants start at "0".
        elem = new FormElement()
                .setKey("adults")
                .setTitle(getString(R.string.adults))
                .setOptions(keys2)
                .setType(FormElement.TYPE_SELECT)
                .setSelectedValue("1")
                .setRequired(true);

        formItems.add(elem);

        elem = new FormElement()
                .setKey("childs")
                .setTitle(getString(R.string.childs))
                .setOptions(keys2)
                .setSelectedValue("0")
                .setType(FormElement.TYPE_SELECT);

        formItems.add(elem);

        elem = new FormElement()
                .setKey("infants")
                .setTitle(getString(R.string.infants))
                .setOptions(keys2)
                .setSelectedValue("0")
                .setType(FormElement.TYPE_SELECT);

        formItems.add(elem);

        // The untitled header only separates the submit button from the fields above it.
        header = new FormHeader()
                .setTitle("");
        formItems.add(header);

        // The button's click reaches onClickListener in onCreateView, which calls
        // submit.
        elem = new FormElement()
                .setKey("submit")
                .setType(FormElement.TYPE_BUTTON)
                .setTitle(getString(R.string.submit));
        formItems.add(elem);

        // Calling initForm again, as after a successful submit, replaces the form with these
        // elements.
        formBuilder.addFormElements(formItems);

        // Redraws the list so the new elements appear.
        formBuilder.refreshView();

    }

    /**
     * Fetches countries and builds the form, then shows it in place of the registration view that a
     * guest saw; on failure or a non-success status, only the progress dialog is dismissed and no
     * form appears.
     */
    private void loadData() {

        // Both callbacks dismiss this dialog, so it never stays open after the request ends.
        progressHud.show();


        // Path segments of the API call that returns the country list.
        String[] params = {"general", "getCountries"};

        App.getAPI().reqURL(params, false, new ApiHandler() {
            @Override
            public void onFailure(String message) {
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> result) {

                progressHud.dismiss();
                // The response can arrive after the fragment has left its activity; initForm calls
                // getString, which needs an attached fragment, so it stops here.
                if (!isAdded()) return;

                // Only a status of exactly "success" builds the form; any other status leaves the
                // layout as it was.
                if (result.get("status").equals("success")) {

                    countries = (ArrayList<Map<String, Object>>) result.get("countries");
                    initForm();
                    // Replaces whatever the progress layout showed before with the newly built
                    // form.
                    progressLayout.showContent();

                }

            }
        });


    }

    public static TripRequest newInstance() {
        return new TripRequest();
    }

    /**
     * Gathers a message for each empty required field and shows them all in one alert, so nothing
     * is sent until every check passes. For example, an empty "from" and an empty departure date
     * give two lines in a single alert.
     */
    private void submit() {

        StringBuilder sb = new StringBuilder();
        if (formBuilder.getFormElement("from").isEmpty()) {
            sb.append(getString(R.string.please_choose_flying_from_country));
            // Each message ends with "\n\r", so every message sits on its own line.
            sb.append("\n\r");
        }

        if (formBuilder.getFormElement("to1").isEmpty()) {
            sb.append(getString(R.string.please_choose_1st_destination_country));
            sb.append("\n\r");
        }

        if (formBuilder.getFormElement("leaving_on").isEmpty()) {
            sb.append(getString(R.string.select_leaving_date));
            sb.append("\n\r");
        }

        if (formBuilder.getFormElement("returning_on").isEmpty()) {
            sb.append(getString(R.string.select_returning_date));
            sb.append("\n\r");
        }

        if (formBuilder.getFormElement("adults").isEmpty()) {
            sb.append(getString(R.string.no_adult));
            sb.append("\n\r");
        }

        if (sb.length() > 0) {

            Global.alert(getString(R.string.error), sb.toString(), getActivity());

            return;
        }

        progressHud.show();


        // rdetails carries the builder's key-to-value map of every element; rsource marks the
        // request as coming from this screen.
        RequestParams params = new RequestParams();
        params.put("rdetails", formBuilder.getMap());
        params.add("rsource", "app_trip_request");

        String[] param = {"requests", "sendRequest"};

        App.getAPI().reqURL(param, params, false, new ApiHandler() {
            @Override
            public void onFailure(String message) {
                progressHud.dismiss();
                Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
            }

            @Override
            public void onFinish(Map<String, Object> result) {

                progressHud.dismiss();

                if (result.get("status").equals("success")) {
                    Global.alert(R.string.thank_you_your_request_has_been_successfully_submitted, getActivity());
                    // Rebuilds the form from the countries already loaded, without fetching them
                    // again.
                    initForm();
                } else {
                    Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled result, leaves the registration prompt in place.
        if (requestCode == Global.REQUEST_LOGIN && resultCode == RESULT_OK) {
            loadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a LinearLayout, because it is cast to one.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        progressLayout = (ProgressLayout) rootView.findViewById(R.id.progress);

        // Only one element in this form is a button, so every click that reaches onClickListener
        // comes from submit.
        formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {
            @Override
            public void onValueChanged(FormElement element) {

                if (element.getKey().equalsIgnoreCase("leaving_on")) {
                    // getTime is in milliseconds: the return is at least one day after departure.
                    long min = element.getDate().getTime() + 86400 * 1000L;
                    // Only the minimum changes; a return date that was chosen earlier is not
                    // cleared here.
                    formBuilder.getFormElement("returning_on").setDateMin(min);
                }

            }

            @Override
            public void onClickListener(FormElement element) {
                submit();
            }
        });

        // Guests get the error view with a register button, and the form loads only after
        // registration reports success.
        if (!Global.getUser().logged_in) {

            IconDrawable icon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_account_add)
                    .colorRes(android.R.color.darker_gray);
            progressLayout.showError(icon, getString(R.string.registeration_required), getString(R.string.please_register_to_show_this_page), getString(R.string.register), registerClickListener);

        } else {

            loadData();

        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen name each time the fragment starts, so a return from the background
        // counts again.
        App.gaSendScreenName(getClass().getSimpleName());
    }

}
