/*
 * Shows the terms and conditions fetched from the server in a text view and lets the user accept
 * them. onCreateView binds the views and then starts loadData, which calls the
 * travel/getTermsAndConditions endpoint while the progress HUD is shown. The HUD is dismissed on
 * either answer. The agree button returns RESULT_OK to whoever opened the screen and closes it.
 */
package com.miravex.infocamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.utils.ApiHandler;

import java.util.Map;

public class TermsConditions extends FragmentBase {

    /**
     * Request code for opening this screen for a result; nothing in this class reads it.
     */
    public static int REQUEST_TERMS_CONDITIONS = 222;
    private TextView textView;

    private void loadData() {
        progressHud.show();
        String[] parts = {"travel", "getTermsAndConditions"};
        App.getAPI().reqURL(parts, false, new ApiHandler() {
            @Override
            public void onFailure(String msg) {
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> json) {
                progressHud.dismiss();
                // Only a "success" status fills the text; any other status leaves the view as it
                // was, with only the HUD dismissed.
                if (json.get("status").equals("success")) {
                    Map<String, Object> terms = (Map<String, Object>) json.get("terms");
                    textView.setText(terms.get("terms_and_conditions").toString());
                }
            }
        });
    }

    /**
     * @return A new instance of fragment TermsConditions.
     */
    public static TermsConditions newInstance() {
        return new TermsConditions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_terms_conditions, container, false);
        // Kept in a field because loadData's callback writes into it when the reply arrives, so it
        // must be bound before loadData is called below.
        textView = (TextView) rootView.findViewById(R.id.content);
        textView.setTypeface(App.TypefaceLight(getContext()));

        Button btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);
        btnSubmit.setTypeface(App.TypefaceBold(getActivity()));
        btnSubmit.setText(R.string.i_agree_to_terms_and_conditions);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.gaSendClick("Accept Terms");
                // The result is set before finish so the caller sees the acceptance; leaving any
                // other way sends no RESULT_OK from here.
                setResult(RESULT_OK);
                finish();
            }
        });

        loadData();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(this.getClass().getSimpleName());
    }
}
