/*
 * Shows a form for rating a tour guide and posting that rating with a comment to the server, then
 * closes itself on success. newInstance stores the guide id in the arguments, onCreate reads it
 * back, and onCreateView builds the form, whose button click validates the fields and calls
 * submit. submit reads the two form values and sends them to the travel route with the id
 * appended. A success status pops the back stack and shows a thank-you alert, while any other
 * status shows the server's error list and keeps the form open.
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
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.helper.FormBuildHelper;
import me.riddhimanadib.formmaster.listener.OnFormElementListener;
import me.riddhimanadib.formmaster.model.FormElement;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormObject;

public class GuideEvaluation extends FragmentBase {


    /**
     * Built in onCreateView, and both submit and the click listener read from it, so submitting
     * can only happen after the view exists.
     */
    private FormBuildHelper formBuilder;


    /**
     * Guide id taken from the arguments and appended as the last route segment; it is null until
     * onCreate runs.
     */
    private String id = null;

    /**
     * The id goes in the arguments bundle rather than a constructor, so it is restored along with
     * the fragment when the system recreates it.
     */
    public static GuideEvaluation newInstance(String id) {
        GuideEvaluation fragment = new GuideEvaluation();
        Bundle args = new Bundle();
        args.putString("id", id);

        fragment.setArguments(args);
        return fragment;
    }

    private void submit()
    {
        App.gaSendClick("Submit Evaluation");
        progressHud.show();
        RequestParams params = new RequestParams();
        // Values are looked up by the same keys given to the elements in onCreateView, so a key
        // renamed in only one place would not be found.
        params.add("rating", formBuilder.getFormElement("rating").getValue());
        params.add("comment", formBuilder.getFormElement("comment").getValue());

        // For example, guide id "12" gives the route travel, addTourGuideComment, 12.
        String[] route = {"travel", "addTourGuideComment", id};

        App.getAPI().reqURL(route, params, false, new ApiHandler() {
            @Override
            public void onFailure(String response) {
                // A transport failure only clears the progress indicator, so the filled form stays
                // as it was and the user can submit again.
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                // The user may have left while it ran.
                if (!isAdded()) return;

                // A refused evaluation keeps the screen open with the server's errors.
                if (!data.get("status").equals("success")) {
                    // The errors entry is cast to a raw List and joined one error per line, so two
                    // messages show as two lines in the alert.
                    Global.alert(getString(R.string.error), TextUtils.join("\n", (List) data.get("errors")), getActivity());
                    return;
                }
                // Leaves the form first, and the thank-you alert is then shown on the same
                // activity.
                getActivity().getSupportFragmentManager().popBackStack();

                Global.alert(R.string.done, R.string.thank_you_your_evaluation_has_been_successfully_submitted, getActivity());

            }

        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.id = getArguments().getString("id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.fragment_form, container, false);
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The listener reaches the helper through GuideEvaluation.this, which is the same helper
        // submit reads.
        this.formBuilder = new FormBuildHelper(getActivity(), mRecyclerView, new OnFormElementListener() {
            @Override
            public void onValueChanged(FormElement formElement) {

            }

            @Override
            public void onClickListener(FormElement formElement) {
                // The submit element is a button, so any click on it goes through this check.
                // The required rating and comment must both be filled before anything is sent.
                if (GuideEvaluation.this.formBuilder.isValidForm()) {
                    submit();
                } else {
                    Global.alert(R.string.error, R.string.please_select_visa_count, getActivity());
                }
            }
        });

        List<FormObject> listElements = new ArrayList<>();

        listElements.add(new FormHeader().setTitle(getString(R.string.tour_guide_evaluation)));


        listElements.add(new FormElement().setKey("rating").setTitle(getString(R.string.rating)).setType(FormElement.TYPE_RATING)
                .setRequired(true));
        listElements.add(new FormElement().setKey("comment").setTitle(getString(R.string.your_comment)).setType(FormElement.TYPE_MULTILINE)
                .setRequired(true));

        // An empty header gives a gap between the fields and the button.
        listElements.add(new FormHeader().setTitle(""));


        // Submit
        listElements.add(new FormElement().setKey("submit").setType(FormElement.TYPE_BUTTON).setTitle(getString(R.string.submit_evaluation)));


        // Elements appear in list order: title header, rating, comment, gap, then the button.
        formBuilder.addFormElements(listElements);


        formBuilder.refreshView();
        return view;
    }


    @Override
    public void onStart() {

        // ga
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }
}
