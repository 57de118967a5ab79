/*
 * Shows a trip's program day by day, read-only, fetched from the server by program id. onCreate
 * takes the id from the arguments, and onCreateView creates the form helper and then starts
 * loadData. loadData stores the returned days and calls initForm. initForm turns each day into a
 * header with its number and start day, followed by a multiline description that lists the meals
 * served. The helper is assigned before the request starts, because initForm uses it when the
 * response arrives.
 */
package com.miravex.infocamp.fragment.travel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.helper.FormBuildHelper;
import me.riddhimanadib.formmaster.listener.OnFormElementListener;
import me.riddhimanadib.formmaster.model.FormElement;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormObject;

public class MyDestinationDetails extends FragmentBase {


    /**
     * Set only when the arguments contain it, and used as the last route segment of the request.
     */
    private String program_id;
    /**
     * Days from the server response, each a map holding breakfast, lunch, dinner, start_day and
     * description values.
     */
    private ArrayList<Map<String, Object>> program_days;
    private FormBuildHelper formBuilder;


    /**
     * A null program_days produces an empty form rather than an error.
     */
    private void initForm() {

        List<FormObject> listElements = new ArrayList<>();

        if (program_days != null) {
            for (int i = 0; i < program_days.size(); i++) {
                // Days are numbered from 1 in response order, not from any field in the data.
                int dayNumber = i + 1;

                final List<String> items = new ArrayList<>();

                // A meal is listed only when the text of its value is exactly "yes"; any other
                // text leaves it out.
                if (program_days.get(i).get("breakfast").toString().equals("yes")) {
                    items.add(getString(R.string.breakfast));
                }

                if (program_days.get(i).get("lunch").toString().equals("yes")) {
                    items.add(getString(R.string.lunch));
                }

                if (program_days.get(i).get("dinner").toString().equals("yes")) {
                    items.add(getString(R.string.dinner));
                }

                // A day with no meals shows a dash, so the description's meal line is never blank.
                if (items.isEmpty()) {
                    items.add("-");
                }

                // For example, the second day with start_day "Monday" is titled Day #2 - Monday,
                // using the localized word for day.
                listElements.add(new FormHeader().setTitle(getString(R.string.day) + " #" + dayNumber  + " - " +   program_days.get(i).get("start_day").toString()));

                // The description text, a line break, then the meals joined by the localized comma
                // and a space: breakfast and dinner give "Breakfast, Dinner" on the second line.
                listElements.add(new FormElement().setTitle(getString(R.string.description))
                        .setValue(program_days.get(i).get("description").toString() + "\r\n" + TextUtils.join(getString(R.string.comma_delimiter) + " ", items))
                        .setType(FormElement.TYPE_READ_ONLY_MULTILINE));


                System.out.println("App.getLang() : " + App.getLang());
            }

        }

        // The elements replace the existing form, so a second load shows the days once.
        formBuilder.addFormElements(listElements);

        // Reload form.


        formBuilder.refreshView();

    }

    private void loadData() {
        progressHud.show();
        String[] route = {"trips", "getProgramDays", program_id};

        App.getAPI().reqURL(route, false, new ApiHandler() {
            @Override
            public void onFailure(String response) {
                progressHud.dismiss();
            }


            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();

                if (data.get("status").equals("success")) {

                    program_days = (ArrayList<Map<String,Object>>) data.get("program_days");

                    initForm();

                }

            }
        });
    }

    /**
     * Both values go into the arguments bundle so they survive recreation of the fragment.
     */
    public static MyDestinationDetails newInstance(String program_id, String title) {
        MyDestinationDetails fragment = new MyDestinationDetails();
        Bundle args = new Bundle();
        System.out.println("program_id: " + program_id);
        args.putString("program_id", program_id);
        args.putString("title", title);


        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("program_id")) {

            this.program_id = (String) getArguments().getSerializable("program_id");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.fragment_form, container, false);

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Both callbacks are empty because every element on this form is read-only.
        this.formBuilder = new FormBuildHelper(getActivity(), mRecyclerView, new OnFormElementListener() {
            @Override
            public void onValueChanged(FormElement formElement) {

            }

            @Override
            public void onClickListener(FormElement formElement) {

            }
        });

        // Starts only after formBuilder is assigned, since the response handler ends in initForm,
        // which uses it.
        loadData();

        return view;
    }


    @Override
    public void onStart() {

        // ga
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());

    }

}
