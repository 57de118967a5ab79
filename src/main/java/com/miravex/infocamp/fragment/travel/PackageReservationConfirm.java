/*
 * Shows a read-only summary of a package trip booking before payment, then sends the booking
 * request. newInstance stores the trip map and the earlier form's values in the arguments,
 * onCreate reads them back, and onCreateView builds the form through initForm. Traveler counts
 * live in formData under "categories_<cid>" keys, and getTotalPrice recomputes the full and
 * advance totals from them whenever initForm, submit or sendRequest need them. The pay button
 * validates the form, submit decides which amount to charge, and sendRequest posts the details
 * and, on success, opens Payment with the returned ids.
 */
package com.miravex.infocamp.fragment.travel;

import android.os.Bundle;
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

import com.baoyz.actionsheet.ActionSheet;
import com.loopj.android.http.RequestParams;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.fragment.Payment;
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

public class PackageReservationConfirm extends FragmentBase {
    private FormBuildHelper formBuilder;
    /**
     * Trip map from the arguments; initForm and sendRequest call toString on title, trans_type,
     * departure, arrival, credimax, benefit, cash and tid, so each of these must be present.
     */
    private HashMap<String,Object> trip;
    /**
     * Category maps taken from trip; each needs cid, price, advance_price and the title key that
     * Global.getTitleKey("ctitle") returns.
     */
    private List<Map<String,Object>> categories;
    /**
     * Summed by initForm over the shown categories, and sent by sendRequest as total_trevelers, so
     * initForm must have run before a request is sent.
     */
    private Integer totalTravelers = 0;
    /**
     * Values from the previous form: "categories_<cid>" keys hold traveler counts as decimal
     * strings, and keys containing "dates" hold dd-MM-yyyy dates.
     */
    private Map<String,String> formData;



    /**
     * Both maps are copied into HashMaps because Bundle.putSerializable needs a Serializable,
     * which the Map interface is not; putAll is shallow, so nested values such as the categories
     * list must be serializable too.
     */
    public static PackageReservationConfirm newInstance(Map<String,Object> trip,Map<String,String> formData){
        HashMap<String,Object> tripManaged = new HashMap<>();
        tripManaged.putAll(trip);

        HashMap<String,String> dataManaged = new HashMap<>();
        dataManaged.putAll(formData);

        PackageReservationConfirm frag = new PackageReservationConfirm();
        Bundle args = new Bundle();
        args.putSerializable("trip",tripManaged);
        args.putSerializable("formData",dataManaged);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the close item appears.
        setHasOptionsMenu(true);
        setActionBarLogo(R.drawable.ab_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initForm reads trip, categories and formData without null checks, so this fragment must
        // be built through newInstance, which always sets both arguments.
        if(getArguments() != null ){

            if(getArguments().containsKey("trip")){
                trip = (HashMap<String, Object>) getArguments().getSerializable("trip");
                categories = (List<Map<String, Object>>) trip.get("categories");

            }

            if(getArguments().containsKey("formData")){
                this.formData =  (HashMap<String,String>) getArguments().getSerializable("formData");
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close,menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back one step through FragmentBase, while the close item calls
        // finish().
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                return true;
            case R.id.action_close:
                finish();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(this.getClass().getSimpleName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_form_with_button,container,false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        // Both callbacks are empty because only payment_method and custom take input, and submit
        // reads those through getFormElement when the button is pressed.
        formBuilder = new FormBuildHelper(getActivity(),recyclerView, new OnFormElementListener() {
            @Override
            public void onClickListener(FormElement formElement) {

            }

            @Override
            public void onValueChanged(FormElement formElement) {

            }
        });

        // initialize button
        Button next = (Button)v.findViewById(R.id.btnSubmit);
        next.setTypeface(App.TypefaceBold(getActivity()));
        next.setText(R.string.pay_now);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid form shows a generic error alert and nothing is sent.
                if(formBuilder.isValidForm()) {
                    submit();
                }else{
                    Global.alert(R.string.error,getActivity());
                }
            }
        });

        // Must run after formBuilder is created, since initForm adds its elements to it.
        initForm();
        return v;
    }

    private void loadData(){

    }

    private void initForm(){



        List<FormObject> elements = new ArrayList<>();

        elements.add(new FormHeader().setTitle(getString(R.string.travelers)));
        totalTravelers = 0;

        /******
         * travelers
         */



        for (Map<String, Object> category : categories) {

            String ctitle = (String) category.get(Global.getTitleKey("ctitle"));
            String key = String.format("categories_%s",category.get("cid").toString());
            Integer count = 0;

            if(formData.containsKey(key)){
                // parseInt throws NumberFormatException if the stored count is not a whole number.
                count = Integer.parseInt(formData.get(key));
            }

            if(count == 0){
                continue;
            }

            totalTravelers += count;

            elements.add(new FormElement()
                    .setKey(key)
                    .setTitle(ctitle)
                    .setValue(count.toString())
                    .setType(FormElement.TYPE_READ_ONLY));

        }

        elements.add(new FormElement()
                .setKey("total_travelers")
                .setTitle(getString(R.string.total))
                .setValue(totalTravelers.toString())
                .setType(FormElement.TYPE_READ_ONLY));


        List<String> options;
        List<String> options_values;
        /******
         * Trip Info
         */
        elements.add(new FormHeader().setTitle(getString(R.string.trip)));

        elements.add(new FormElement()
                .setKey("title")
                .setTitle(getString(R.string.trip))
                .setValue(trip.get("title").toString())
                .setType(FormElement.TYPE_READ_ONLY));


        elements.add(new FormElement()
                .setKey("trans_type")
                .setTitle(getString(R.string.traveling_method))
                .setValue(trip.get("trans_type").toString())
                .setType(FormElement.TYPE_READ_ONLY));

        elements.add(new FormElement()
                .setKey("departure")
                .setTitle(getString(R.string.departing_on))
                .setValue(Global.formatDate(trip.get("departure").toString(),"dd-MM-yyyy","EEEE dd MMM yyyy"))
                .setType(FormElement.TYPE_READ_ONLY));


        elements.add(new FormElement()
                .setKey("arrival")
                .setTitle(getString(R.string.returning_on))
                .setValue(Global.formatDate(trip.get("arrival").toString(),"dd-MM-yyyy","EEEE dd MMM yyyy"))
                .setType(FormElement.TYPE_READ_ONLY));

        elements.add(new FormHeader().setTitle(""));


        // select payment methods
        options = new ArrayList<>();
        options_values = new ArrayList<>();

        // Only payment methods whose trip flag equals "enabled", ignoring case, are offered.
        // Labels and values are added in the same order, so index i of options matches index i of
        // options_values.
        if(trip.get("credimax").toString().equalsIgnoreCase("enabled")){
            options.add(getString(R.string.credit_card));
            options_values.add("credimax");
        }

        if(trip.get("benefit").toString().equalsIgnoreCase("enabled")){
            options.add(getString(R.string.debit_card));
            options_values.add("benefit");
        }


        if(trip.get("cash").toString().equalsIgnoreCase("enabled")){
            options.add(getString(R.string.cash));
            options_values.add("cash");
        }


        elements.add(new FormElement()
                .setKey("payment_method")
                .setTitle(getString(R.string.payment_method))
                .setOptions(options)
                .setOptionsValues(options_values)
                .setType(FormElement.TYPE_SELECT));



        // totals[0] is the full price and totals[1] the advance; the advance row appears only when
        // some advance is due, and the total row is shown in both branches.
        Float[] totals = getTotalPrice();

        elements.add(new FormHeader().setTitle(getString(R.string.price)));

        if(totals[1] != 0) {

            elements.add(new FormElement()
                    .setKey("advance")
                    .setTitle(getString(R.string.advance))
                    .setValue(Global.formatMoney(totals[1]))
                    .setType(FormElement.TYPE_READ_ONLY));

            elements.add(new FormElement()
                    .setKey("totals")
                    .setTitle(getString(R.string.total))
                    .setValue(Global.formatMoney(totals[0]))
                    .setType(FormElement.TYPE_READ_ONLY));
        }else{
            elements.add(new FormElement()
                    .setKey("totals")
                    .setTitle(getString(R.string.total))
                    .setValue(Global.formatMoney(totals[0]))
                    .setType(FormElement.TYPE_READ_ONLY));
        }

        // Free entry for a custom amount; submit and sendRequest parse it as a float when the
        // custom option is chosen.
        elements.add(new FormElement()
                .setKey("custom")
                .setTitle(getString(R.string.custom))
                .setValue("")
                .setType(FormElement.TYPE_NUMBER));

        elements.add(new FormHeader().setTitle(getString(R.string.note_the_selected_seats_will_be_available_for_15_mintues_only_please_pay_within_this_time)));

        formBuilder.addFormElements(elements);
        formBuilder.refreshView();
    }

    /**
     * Adds price × count and advance_price × count for every category with a positive count, and
     * returns {full, advance}. Example: price 50, advance_price 10 and count 3 give {150, 30}. A
     * missing price, advance_price or cid throws on toString.
     */
    private Float[] getTotalPrice(){
        float totals = 0;
        float advances = 0;
        Integer count;

        for(int i=0;i<categories.size();i++){

            float price = Float.parseFloat(categories.get(i).get("price").toString());
            float advance_price = Float.parseFloat(categories.get(i).get("advance_price").toString());
            String key = String.format("categories_%s",categories.get(i).get("cid").toString());

            if(formData.containsKey(key)) {
                count = Integer.parseInt(formData.get(key));
            }else{
                count =0;
            }

            if(count > 0){
                totals += price * count;
                advances += advance_price * count;
            }

        }

        Float[] res = {totals,advances };
        return  res;

    }


    private void submit() {
            // An empty value means no payment method has been picked yet.
            if (formBuilder.getFormElement("payment_method").getValue().length() == 0) {
                Global.alert(R.string.error, R.string.please_choose_the_payment_method, getActivity());
                return;
            }

            Float[] totals = getTotalPrice();

            // Cash payments, and trips with no advance, always charge the full amount without
            // offering a choice.
            if (!formBuilder.getFormElement("payment_method").getSelectedValue().equalsIgnoreCase("cash")) {

                if (totals[1] != 0) {

                    Float custom = 0f;
                    if (formBuilder.getFormElement("custom").getValue().length() > 0) {
                        // Read here so its label can show the amount; Float.valueOf throws
                        // NumberFormatException on text that is not a number.
                        custom = Float.valueOf(formBuilder.getFormElement("custom").getValue());
                    }

                    String advance_label = String.format("%s %s", getString(R.string.advance), Global.formatMoney(totals[1]));
                    String total_label = String.format("%s %s", getString(R.string.full_payment), Global.formatMoney(totals[0]));
                    String custom_label = String.format("%s %s", getString(R.string.custom), Global.formatMoney(custom));


                    // A final copy is needed because the anonymous listener below reads it.
                    final Float customAmount = custom;

                    ActionSheet.createBuilder(getContext(), getActivity().getSupportFragmentManager())
                            .setCancelButtonTitle(getString(R.string.cancel))
                            .setOtherButtonTitles(advance_label, total_label, custom_label).setCancelableOnTouchOutside(true)
                            .setListener(new ActionSheet.ActionSheetListener() {
                                @Override
                                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                }

                                @Override
                                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                    // Indexes follow the order of setOtherButtonTitles: 0 advance,
                                    // 1 full payment, 2 custom; index 0 falls to default.
                                    switch (index) {
                                        case 1:
                                            sendRequest("fullpayment");
                                            break;
                                        case 2:

                                            // The custom amount must lie between the advance and
                                            // the total, inclusive. With totals {150, 30}, 20 and
                                            // 160 are rejected and 100 is sent.
                                            if (customAmount > totals[0] || customAmount < totals[1]) {
                                                Global.alert(R.string.error, R.string.custom_price_should_be_greater_than_or_euqal_the_advance_and_less_than_or_equal_the_total, getActivity());
                                                return;
                                            }

                                            sendRequest("custom");
                                            break;
                                        default:
                                            sendRequest("advance");
                                            break;
                                    }
                                }
                            }).show();

                }else{
                    sendRequest("fullpayment");
                }
            }else{
                sendRequest("fullpayment");
        }

    }






    @SuppressWarnings("unchecked")
    public void sendRequest(String payment_method){

        Float[] totals = getTotalPrice();
        // The advance is the default, so any value other than "fullpayment" or "custom" charges
        // the advance.
        Float amount = totals[1];

        if(payment_method.equals("fullpayment")){
            amount = totals[0]; // set total
        }

        if(payment_method.equals("custom")){
            // Reads the custom field again instead of reusing the value submit checked, so both
            // come from the same field text.
            amount = Float.valueOf(formBuilder.getFormElement("custom").getValue());
        }


        Map<String,Object> travelers = new HashMap<>();
        Map<String,Object> dates = new HashMap<>();

        // Builds the request maps from formData. A "categories_<cid>" key with a positive count
        // adds cid → count; split("_")[1] takes the text between the first and second underscore.
        for (Map.Entry<String,String> entry : formData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if(key.contains("categories")){
                String cid = key.split("_")[1];

                if(Integer.valueOf(entry.getValue()) > 0){
                    travelers.put(cid,value);
                }
            }


            if(key.contains("dates")){
                // The limit of 2 keeps everything after the first underscore, so "dates_a_b"
                // becomes "a_b". The date is stored as Unix seconds, which is why the milliseconds
                // are divided by 1000.
                key = key.split("_",2)[1];

                Date date = Global.parseDate(value,"dd-MM-yyyy");
                dates.put(key,String.valueOf(date.getTime()/1000));
            }


        }


        progressHud.show();
        String[] action = {"requests", "sendPackageRequest"};

        Map<String,Object> data = new HashMap<>();
        // The JSON in rdetails carries the per-category counts, the converted dates under
        // "childs", the chosen amount, the full total, the traveler sum, the selected payment
        // value and the whole trip map.
        data.put("trevelers", travelers);
        data.put("childs",dates);
        data.put("amount",amount);
        data.put("total",totals[0]);
        data.put("total_trevelers",totalTravelers);
        data.put("payment_method",formBuilder.getFormElement("payment_method").getSelectedValue());
        data.put("trip",trip);


        RequestParams params = new RequestParams();
        // All details are sent as one JSON string, and trip_id is also sent as its own parameter.
        params.put("rdetails", App.getAPI().toJson(data));
        params.add("trip_id",trip.get("tid").toString());

        App.getAPI().reqURL(action, params, false, new ApiHandler() {
            @Override
            public void onFailure(String errorMessage) {
                progressHud.dismiss();
                if (isAdded())
                    Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
            }

            @Override
            public void onFinish(Map<String, Object> response) {
                progressHud.dismiss();
                // The user may have left while it ran.
                if (!isAdded()) return;

                // Only a "success" status moves on. The "request" map must contain payment_id and
                // request_id, which are passed to Payment. Any other status leaves this screen
                // open with no message.
                if(response.get("status").equals("success")) {
                    Map<String,Object> data = (Map<String, Object>) response.get("request");
                    showFragment(Payment.newInstance(data.get("payment_id").toString(),data.get("request_id").toString()));
                }
            }
        });
    }

}
