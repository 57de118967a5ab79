/*
 * Shows a form with a star rating and a comment for one trip, sends both to the
 * trips/addTripEvaluation endpoint, then shows the server's message and goes back. newInstance
 * hands the data map to setData, and onCreate reads "tripId" from it through getData. onCreateView
 * then builds the form, and the submit button's click validates it and calls submit. Both tripId
 * and formBuilder are set in those lifecycle steps before submit can run, since submit reads both.
 */
package com.miravex.infocamp.fragment.travel;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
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

public class MyTripEvaluation extends FragmentBase {

    /**
     * Request code that MyTripProgram.onActivityResult compares against to show its thank-you
     * alert.
     */
    public static int REQUEST_TRIP_EVALUATION = 300;

    private FormBuildHelper formBuilder;
    private String tripId = null;

    public MyTripEvaluation() {
    }

    /**
     * Only the title goes into the argument Bundle; the data map is passed through setData, and
     * onCreate reads it back with getData.
     */
    public static MyTripEvaluation newInstance(Map<String, Object> data, String title) {
        MyTripEvaluation fragment = new MyTripEvaluation();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        setData(data);
        return fragment;
    }

    /**
     * Reads the current rating and comment by their form keys and posts them with tripId as the
     * last path segment; progressHud stays up until one of the two callbacks dismisses it.
     */
    private void submit() {
        App.gaSendClick("Submit Evaluation");
        progressHud.show();
        RequestParams params = new RequestParams();
        params.add("rating", formBuilder.getFormElement("rating").getValue());
        params.add("comment", formBuilder.getFormElement("comment").getValue());
        App.getAPI().reqURL(new String[]{"trips", "addTripEvaluation", tripId}, params, false, new ApiHandler() {
            @Override
            public void onFailure(String errorMsg) {
                // A failure only hides the progress indicator; the form stays filled so the user
                // can tap submit again.
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> response) {
                progressHud.dismiss();
                // Expects the response to carry "msg"; the dialog is not cancelable, so the only
                // way out is OK, which closes it and calls back() to leave the form.
                new AlertDialog.Builder(getContext()).setMessage(App.getFontStringBold(response.get("msg").toString(), getActivity())).setCancelable(false)
                        .setPositiveButton(App.getFontStringBold(R.string.ok, getActivity()),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    back();
                                }).create().show();

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the map has no "tripId", the field stays null.
        if (getData().get("tripId") != null) {
            tripId = getData().get("tripId").toString();
            System.out.println("new method: tripId " + tripId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {
            @Override
            public void onValueChanged(FormElement formElement) {

            }

            @Override
            public void onClickListener(FormElement formElement) {
                // The submit button is the only button element here; submit runs only when
                // isValidForm passes, so nothing is sent while a required field is empty.
                if (formBuilder.isValidForm()) submit();
            }
        });

        List<FormObject> formObjects = new ArrayList<>();
        formObjects.add(new FormHeader().setTitle(getString(R.string.trip_evaluation)));
        // The rating input and the comment input are required, so
        // isValidForm blocks an empty submission.
        formObjects.add(new FormElement().setKey("rating").setTitle(getString(R.string.rating)).setType(FormElement.TYPE_RATING).setRequired(true));
        formObjects.add(new FormElement().setKey("comment").setTitle(getString(R.string.your_comment)).setType(FormElement.TYPE_MULTILINE).setRequired(true));
        // Header with an empty title, placed between the inputs and the submit button.
        formObjects.add(new FormHeader().setTitle(""));
        formObjects.add(new FormElement().setKey("submit").setType(FormElement.TYPE_BUTTON).setTitle(getString(R.string.submit_evaluation)));

        // Elements are added first and refreshView then redraws the RecyclerView with them.
        formBuilder.addFormElements(formObjects);
        formBuilder.refreshView();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the simple class name as the screen name each time the fragment starts.
        App.gaSendScreenName(this.getClass().getSimpleName());
    }
}
