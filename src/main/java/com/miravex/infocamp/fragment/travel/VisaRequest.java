/*
 * Shows a visa request form to logged-in users, builds it from category and country lists fetched
 * from the server, and posts the filled values back. onCreateView creates the form helper, then
 * either shows a registration prompt or calls loadData. loadData stores the two lists and calls
 * initForm, which turns them into select options. Choosing a country or request type calls
 * checkMinDays, which asks the server for a minimum lead time and moves the date minimums, while
 * picking a departure date moves the return minimum. The submit button leads to submit, which
 * checks the required fields before sending.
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

public class VisaRequest extends FragmentBase {
    /**
     * Created in onCreateView before any load starts; initForm, submit, checkMinDays and the value
     * listener all look up elements in it by key.
     */
    private FormBuildHelper formBuilder;
    private ProgressLayout progressLayout;
    private LinearLayout rootView;
    /**
     * Lists of maps from the getVisaData response that stay null until loadData succeeds, so
     * initForm must not run before then. Each category map needs "cid" and each country map needs
     * "country_id", plus the key Global.getTitleKey gives; a missing value throws on toString.
     */
    private ArrayList<Map<String, Object>> categories, countries;

    public static VisaRequest newInstance() {
        return new VisaRequest();
    }

    /**
     * Builds parallel lists so that option i shows title i and submits id i. The keys set here
     * ("country", "request_type", "leaving_on", "returning_on", "visa_count") are the ones submit,
     * checkMinDays and the value listener look up, so renaming one means changing every lookup.
     */
    private void initForm() {
        ArrayList<String> categoryTitles = new ArrayList<>(), categoryIds = new ArrayList<>();
        for (Map category : categories) {
            categoryTitles.add(category.get(Global.getTitleKey("ctitle")).toString());
            categoryIds.add(category.get("cid").toString());
        }
        ArrayList<String> countryNames = new ArrayList<>(), countryIds = new ArrayList<>();
        for (Map country : countries) {
            countryNames.add(country.get(Global.getTitleKey("name")).toString());
            countryIds.add(country.get("country_id").toString());
        }
        List<FormObject> formItems = new ArrayList<>();
        formItems.add(new FormHeader().setTitle(getString(R.string.visa_details)));
        formItems.add(new FormElement().setKey("country").setTitle(getString(R.string.countries)).setOptions(countryNames)
                .setOptionsValues(countryIds).setType(FormElement.TYPE_SELECT).setRequired(true));

        formItems.add(new FormElement().setKey("request_type").setTitle(getString(R.string.request_type))
                .setType(FormElement.TYPE_SELECT).setOptions(categoryTitles).setOptionsValues(categoryIds).setRequired(true));
        formItems.add(new FormHeader().setTitle(getString(R.string.trip_details)));
        // Both date minimums start one second before now so the current day stays selectable; the
        // value listener and checkMinDays raise them later.
        formItems.add(new FormElement().setKey("leaving_on").setDateFormat("dd-MM-yyyy")
                .setTitle(getString(R.string.departing_on)).setType(FormElement.TYPE_DATE)
                .setDateMin(System.currentTimeMillis() - 1000).setRequired(true));
        formItems.add(new FormElement().setKey("returning_on").setDateFormat("dd-MM-yyyy")
                .setTitle(getString(R.string.returning_on)).setDateMin(System.currentTimeMillis() - 1000).setType(FormElement.TYPE_DATE).setRequired(true));
        // The visa count select offers "1" through "10" with no separate option values.
        List<String> items = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            items.add("" + i);
        }
        formItems.add(new FormElement().setKey("visa_count").setTitle(getString(R.string.visas_no)).setOptions(items).setType(FormElement.TYPE_SELECT).setRequired(true));
        // The untitled header separates the submit button from the fields above.
        formItems.add(new FormHeader().setTitle(""));
        formItems.add(new FormElement().setKey("submit").setType(FormElement.TYPE_BUTTON).setTitle(getString(R.string.submit)));
        formBuilder.addFormElements(formItems);
        formBuilder.refreshView();
    }

    /**
     * Fetches the categories and countries. On failure or a non-success status only the progress
     * HUD is dismissed and the progress layout stays as it was.
     */
    private void loadData() {
        progressHud.show();
        String[] path = {"travel", "getVisaData"};
        App.getAPI().reqURL(path, false, new ApiHandler() {
            @Override
            public void onFailure(String errorMSG) {
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> response) {
                progressHud.dismiss();
                // The user may have left while it ran.
                if (!isAdded()) return;
                // A text of "0.0" in either field counts as no data and shows the unavailable
                // state instead of the form. Otherwise both values are cast to lists of maps,
                // which throws if they are some other type.
                if (response.get("status").equals("success")) {
                    if (!response.get("categories").toString().equals("0.0") && !response.get("countries").toString().equals("0.0")) {
                        categories = (ArrayList<Map<String, Object>>) response.get("categories");
                        countries = (ArrayList<Map<String, Object>>) response.get("countries");
                        initForm();
                        progressLayout.showContent();
                    } else {
                        IconDrawable emptyIconDrawable = new IconDrawable(getContext(), Iconify.IconValue.zmdi_alert_triangle).colorRes(android.R.color.darker_gray);
                        progressLayout.showEmpty(emptyIconDrawable,
                                getString(R.string.empty),
                                getString(R.string.service_temporarily_unavailable));
                    }

                }
            }
        });

    }

    /**
     * Opens SelectCountry with REQUEST_LOGIN; onActivityResult reloads the data when that flow
     * returns RESULT_OK.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App.gaSendClick("Register");
            startFragmentForResult(SelectCountry.newInstance(), Global.REQUEST_LOGIN);
        }
    };
    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout must be a LinearLayout holding the progress layout and the recycler view that
        // the form helper draws into.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        progressLayout = (ProgressLayout) rootView.findViewById(R.id.progress);
        RecyclerView mFormItemsRV = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        formBuilder = new FormBuildHelper(getActivity(), mFormItemsRV, new OnFormElementListener() {
            @Override
            public void onValueChanged(FormElement formElement) {
                // Example: a departure whose Date falls at midnight gives a return minimum of
                // midnight the next day, so a same-day return can no longer be picked.
                if (formElement.getKey().equalsIgnoreCase("leaving_on")) {
                    // getTime() is in milliseconds, so one day is 86400 * 1000.
                    long returnTime = formElement.getDate().getTime() + 86400 * 1000;
                    formBuilder.getFormElement("returning_on").setDateMin(returnTime);
                }
                // Either select may change first; checkMinDays returns early until both have
                // values.
                if(formElement.getKey().equalsIgnoreCase("country") || formElement.getKey().equalsIgnoreCase("request_type")){
                    checkMinDays();
                }
            }

            @Override
            public void onClickListener(FormElement formElement) {
                // The submit element reports clicks here; submit lists every empty required field
                // in one alert and sends nothing until all are filled.
                submit();
            }
        });
        // Logged-out users see an error state with a register button, and no request is made.
        // loadData runs only after formBuilder exists, because initForm needs it.
        if (!Global.getUser().logged_in) {
            IconDrawable emptyIconDrawable = new IconDrawable(getContext(), Iconify.IconValue.zmdi_account_add).colorRes(android.R.color.darker_gray);
            progressLayout.showError(
                    emptyIconDrawable, getString(R.string.registeration_required),
                    getString(R.string.please_register_to_show_this_page), getString(R.string.register), registerClickListener);
        } else
            loadData();
        return rootView;
    }

    /**
     * The checks run in form order, so the messages appear in the same order as the fields.
     */
    private void submit() {
        StringBuilder err = new StringBuilder();
        if(formBuilder.getFormElement("country").isEmpty()){
            err.append(getString(R.string.please_choose_the_country));
            err.append("\n\r");
        }
        if(formBuilder.getFormElement("request_type").isEmpty()){
            err.append(getString(R.string.please_choose_the_request_type));
            err.append("\n\r");
        }
        if(formBuilder.getFormElement("leaving_on").isEmpty()){
            err.append(getString(R.string.select_leaving_date));
            err.append("\n\r");
        }
        if(formBuilder.getFormElement("returning_on").isEmpty()){
            err.append(getString(R.string.select_returning_date));
            err.append("\n\r");
        }
        if(formBuilder.getFormElement("visa_count").isEmpty()){
            err.append(getString(R.string.please_select_visa_count));
            err.append("\n\r");
        }
        if(err.length() > 0){
            Global.alert(getString(R.string.error),err.toString(), getActivity());
        }else{
            // With no errors, the whole form map goes under "rdetails" and "rsource" names this
            // screen. On failure or a non-success status only the HUD is dismissed and the entries
            // stay.
            progressHud.show();
            RequestParams requestParams = new RequestParams();
            requestParams.put("rdetails", formBuilder.getMap());
            requestParams.add("rsource", "app_visa_request");
            String[] path = {"requests", "sendRequest"};
            App.getAPI().reqURL(path, requestParams, false, new ApiHandler() {
                @Override
                public void onFailure(String errorMSG) {
                    progressHud.dismiss();
                }

                @Override
                public void onFinish(Map<String, Object> response) {
                    progressHud.dismiss();
                    // The user may have left while it ran.
                    if (!isAdded()) return;
                    if (response.get("status").equals("success")) {
                        Global.alert(R.string.thank_you_your_request_has_been_successfully_submitted, getActivity());
                        // After success, initForm runs again with the same lists and replaces
                        // the form helper's elements.
                        initForm();
                    }
                }
            });
        }
    }
    /**
     * Looks up the lead time for the chosen pair; the path carries their selected option values,
     * which are the ids set in initForm.
     */
    public void checkMinDays() {

        if(formBuilder.getFormElement("country").isEmpty() || formBuilder.getFormElement("request_type").isEmpty()){
            return;
        }

        progressHud.show();
        String[] path = {"travel", "getVisaCategorySettings",formBuilder.getFormElement("country").getSelectedValue(),formBuilder.getFormElement("request_type").getSelectedValue()};
        App.getAPI().reqURL(path, false, new ApiHandler() {
            @Override
            public void onFailure(String errorMSG) {
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> response) {
                progressHud.dismiss();
                // A non-success status or settings that are not a map change nothing. min_days
                // must parse as an integer, or parseInt throws.
                if (response.get("status").equals("success") && response.get("settings") instanceof Map) {
                    int min_days = Integer.parseInt(((Map) response.get("settings")).get("min_days").toString());
                    // Example: min_days = 3 adds 3 * 86400 = 259200 seconds to now in seconds,
                    // then multiplies by 1000 for milliseconds. Both dates get that minimum and
                    // are cleared, so a date picked under a lower minimum cannot remain.
                    if (min_days > 0) {
                        long timestamp = System.currentTimeMillis() / 1000;
                        long futureTimestamp = timestamp + min_days * 24 * 60 * 60;
                        formBuilder.getFormElement("leaving_on").setDateMin(futureTimestamp * 1000);
                        formBuilder.getFormElement("returning_on").setDateMin(futureTimestamp * 1000);
                        formBuilder.getFormElement("leaving_on").setValue("");
                        formBuilder.getFormElement("returning_on").setValue("");
                        formBuilder.refreshView();
                    }else{
                        formBuilder.getFormElement("leaving_on").setDateMin(System.currentTimeMillis());
                    }
                }
            }
        });

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen under the class's simple name each time the fragment starts.
        App.gaSendScreenName(getClass().getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the registration flow started by registerClickListener
        // triggers loading.
        if (requestCode == Global.REQUEST_LOGIN && resultCode == RESULT_OK) {
            loadData();
        }
    }
}
