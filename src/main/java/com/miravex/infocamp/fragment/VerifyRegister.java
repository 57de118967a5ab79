/*
 * Takes the verification code the user received and checks it with the server to finish logging
 * in. onCreateView builds a one-field number form with a submit button, and a click runs submit.
 * submit first checks the code's range locally, then posts it with the account id and app name to
 * pub/verify. On a success reply it saves the login, calls updateOneSignalUserId, returns
 * RESULT_OK to the caller and closes.
 */
package com.miravex.infocamp.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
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

public class VerifyRegister extends FragmentBase {

    private FormBuildHelper formBuilder;

    public static VerifyRegister newInstance() {
        return new VerifyRegister();
    }

    private void submit() {
        App.gaSendClick("Verify Phone");
        String errorMsg = "";
        int hash = 0;
        // An empty field fails first, so integerValue is read only when there is text; the parsed
        // value is kept in hash for the bound checks. The accepted range is 100001 to 999998:
        // 100000 and 999999 fail, while 123456 passes.
        if ((formBuilder.getFormElement("hash").isEmpty())|| ((hash = formBuilder.getFormElement("hash").integerValue()) <= 100000) || (hash >= 999999)) {
            errorMsg = getString(R.string.wrong_verification_code);
        }

        if (errorMsg.length() > 0) {
            Global.alert(getString(R.string.error), errorMsg, getActivity());
        } else {
            progressHud.show();
            RequestParams params = new RequestParams();
            // The field's raw text is sent, not the parsed hash value.
            params.add("hash", formBuilder.getFormElement("hash").getValue());
            params.add("account", Global.InfocampAccountId);
            params.add("app_name", Global.getApplicationName(getContext()));
            String[] url = {"pub", "verify"};
            App.getAPI().reqURL(url, params, false, new ApiHandler() {
                @Override
                public void onFailure(String msg) {
                    progressHud.dismiss();
                }

                @Override
                public void onFinish(Map<String, Object> json) {
                    App.LogInfo("INFO: " + json.toString());
                    // Any reply other than status "success" keeps the user here with a wrong-code
                    // alert; the HUD is dismissed after either branch.
                    if (json.get("status").equals("success")) {
                        Global.saveLogin(json);
                        App.getAPI().updateOneSignalUserId();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Global.alert(R.string.error, R.string.wrong_verification_code, getActivity());
                    }
                    progressHud.dismiss();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for an options menu so the close item inflated in onCreateOptionsMenu appears, and
        // enables the up arrow on the action bar.
        setHasOptionsMenu(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarLogo(R.drawable.ab_logo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {
            @Override
            public void onClickListener(FormElement formElement) {
                // No key is checked, so any click the form reports runs submit.
                submit();
            }

            @Override
            public void onValueChanged(FormElement formElement) {

            }
        });

        List<FormObject> formItems = new ArrayList<>();
        formItems.add(new FormHeader().setTitle(getString(R.string.verification)));

        formItems.add(new FormElement().setKey("hash").setTitle(getString(R.string.verification_code)).setType(FormElement.TYPE_NUMBER).setRequired(true));

        formItems.add(new FormHeader().setTitle(""));
        formItems.add(new FormElement().setType(FormElement.TYPE_BUTTON).setTitle(getString(R.string.submit)));
        formBuilder.addFormElements(formItems);
        formBuilder.refreshView();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Close falls through to return false after finishing, while home goes back and
            // reports the item as handled.
            case R.id.action_close:
                finish();
                break;
            case android.R.id.home:
                back();
                return true;
        }

        return false;
    }
    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(this.getClass().getSimpleName());
    }
}
