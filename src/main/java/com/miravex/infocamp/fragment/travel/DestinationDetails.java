/*
 * Edits the description and meals of each day of one trip program. When the view is created,
 * loadData fetches the days for the program id from the arguments. On success it stores them and
 * builds, for each day, a header, a multiline description and a meals multi-select, all keyed by
 * the day id. On submit the values are read back by those same keys, the meals are turned into a
 * flag sum by mealsValueTransformer, and every day is sent in one JSON "data" parameter. Success
 * finishes the screen, and a refused update shows the server's error list.
 */
package com.miravex.infocamp.fragment.travel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.helper.FormBuildHelper;
import me.riddhimanadib.formmaster.listener.OnFormElementListener;
import me.riddhimanadib.formmaster.model.FormElement;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormObject;

public class DestinationDetails extends FragmentBase {
    /**
     * Set from the arguments; used in both the load URL and the update URL.
     */
    private String program_id;
    /**
     * Day records from the server; null until the load succeeds.
     */
    private ArrayList<Map<String, Object>> program_days;
    private FormBuildHelper formBuilder;


    // Meals as bit flags: breakfast 1, lunch 2, dinner 4
    private int mealsValueTransformer(String value) {
        // Splits the field's text on ", ", the separator initForm joins with, and adds the flag of
        // each known meal label. For example, the breakfast and dinner labels give 1 + 4 = 5, and
        // an empty text gives 0. Any text that matches no meal string adds nothing.
        String labels[] = TextUtils.split(value, ", ");
        int flags = 0;
        if (Arrays.asList(labels).contains(getString(R.string.breakfast)))
            flags += 1;
        if (Arrays.asList(labels).contains(getString(R.string.lunch)))
            flags += 2;
        if (Arrays.asList(labels).contains(getString(R.string.dinner)))
            flags += 4;
        return flags;
    }

    /**
     * The option values are the same flags mealsValueTransformer adds up, paired by index with the
     * meal labels.
     */
    private void initForm() {
        ArrayList<String> options = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        options.add(getString(R.string.breakfast));
        options.add(getString(R.string.lunch));
        options.add(getString(R.string.dinner));
        values.add("1");
        values.add("2");
        values.add("4");

        List<FormObject> formElements = new ArrayList<>();
        ArrayList<String> selected;
        if (program_days != null) {
            // i counts from 1 because it is incremented before the header uses it. The second
            // day's header is the day string, " #2 - " and its start_day.
            int i = 0;
            for (Map<String, Object> day : program_days) {
                String id = day.get("id").toString();
                ++i;
                // A fresh list for each day; a meal is preselected only where that day's field
                // equals exactly "yes".
                selected = new ArrayList<>();
                if (day.get("breakfast").toString().equals("yes")) selected.add(getString(R.string.breakfast));
                if (day.get("lunch").toString().equals("yes")) selected.add(getString(R.string.lunch));
                if (day.get("dinner").toString().equals("yes")) selected.add(getString(R.string.dinner));
                formElements.add(new FormHeader().setTitle(DestinationDetails.this.getString(R.string.day) + " #" + i + " - " + day.get("start_day").toString()));
                // Keys embed the day id, such as description[17], so the submit handler can find
                // each day's elements again.
                formElements.add(new FormElement()
                        .setKey("description[" + id + "]")
                        .setTitle(getString(R.string.description))
                        .setValue(day.get("description").toString())
                        .setType(FormElement.TYPE_MULTILINE)
                );
                formElements.add(new FormElement()
                        .setKey("meals[" + id + "]")
                        .setTitle(getString(R.string.meals))
                        .setOptions(options)
                        .setOptionsSelected(selected)
                        .setValue(TextUtils.join(", ", selected))
                        .setType(FormElement.TYPE_MULTI_SELECT)
                );
            }
        }
        // An empty header, then the submit button matched by its "submit" key.
        formElements.add(new FormHeader().setTitle(""));
        formElements.add(new FormElement().setKey("submit").setTitle(getString(R.string.submit)).setType(FormElement.TYPE_BUTTON));
        formBuilder.addFormElements(formElements);
        formBuilder.refreshView();

    }

    /**
     * The form stays empty until a successful load calls initForm; a failure only dismisses the
     * progress indicator.
     */
    private void loadData() {
        progressHud.show();
        String[] url_segments = {"trips", "getProgramDays", program_id};
        App.getAPI().reqURL(
                url_segments,
                false,
                new ApiHandler() {
                    @Override
                    public void onFailure(String error) {
                        progressHud.dismiss();
                    }

                    @Override
                    public void onFinish(Map<String, Object> data) {
                        progressHud.dismiss();
                        // The user may have left while it ran.
                        if (!isAdded()) return;
                        if (data.get("status").equals("success")) {
                            // The form is built only here, once the days have arrived.
                            program_days = (ArrayList<Map<String, Object>>) data.get("program_days");
                            initForm();
                        }
                    }
                }
        );
    }

    /**
     * Stores the program id and a "title" entry; only the id is read back in this class.
     */
    public static DestinationDetails newInstance(String program_id, String entity_name) {
        DestinationDetails myFragment = new DestinationDetails();
        Bundle args = new Bundle();
        System.out.println("program_id: " + program_id);
        args.putString("program_id", program_id);
        args.putString("title", entity_name);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The id was put as a String, which getSerializable returns unchanged, so the cast
            // holds.
            if (getArguments().containsKey("program_id"))
                program_id = (String) getArguments().getSerializable("program_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {
            @Override
            public void onValueChanged(FormElement formElement) {
            }

            @Override
            public void onClickListener(FormElement formElement) {
                if (formElement.getKey().equalsIgnoreCase("submit")) {
                    // Collects one row per day keyed by its id, such as {"17": {"description":
                    // "...", "meals": "5"}}, with meals sent as the decimal flag sum.
                    Map<String, Object> args = new HashMap<>();
                    for (Map<String, Object> day : program_days) {
                        String id = day.get("id").toString();
                        Map<String, Object> row = new HashMap<>();
                        String description = formBuilder.getFormElement("description[" + id + "]").getValue();
                        String meals = String.valueOf(mealsValueTransformer(formBuilder.getFormElement("meals[" + id + "]").getValue()));
                        row.put("description", description);
                        row.put("meals", meals);
                        args.put(id, row);
                    }
                    RequestParams params = new RequestParams();
                    // The whole map goes as one JSON string in the "data" parameter.
                    params.add("data", App.getAPI().toJson(args));
                    progressHud.show();
                    String[] url_segments = {"trips", "updateProgramDays", program_id};
                    App.getAPI().reqURL(
                            url_segments,
                            params,
                            false,
                            new ApiHandler() {
                                @Override
                                public void onFailure(String error) {
                                    progressHud.dismiss();
                                }

                                @Override
                                public void onFinish(Map<String, Object> data) {
                                    App.LogInfo("INFO: " + data.toString());
                                    progressHud.dismiss();
                                    // A refused update stays, showing the server's errors.
                                    if (data.get("status").equals("success"))
                                        finish();
                                    else if (isAdded())
                                        Global.alert(getString(R.string.error), TextUtils.join("\n", (List) data.get("errors")), getActivity());
                                }
                            }
                    );
                }
            }
        });
        // Started here rather than in onCreate, since its success path calls initForm, which needs
        // formBuilder.
        loadData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen under the class's simple name each time the fragment starts.
        App.gaSendScreenName(getClass().getSimpleName());
    }
}
