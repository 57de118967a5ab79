/*
 * Collects a name, mobile number and optional birthday through a generated form, then posts them
 * with the dialing code chosen on the previous screen to the register endpoint. newInstance stores
 * that code in the arguments, onCreate reads it back, and onCreateView builds the form, whose
 * click callback runs submit(). submit shows the progress HUD and sends the request. On a
 * "success" status it opens VerifyRegister; otherwise it shows the server's error list in an
 * alert. The action bar offers up-navigation through back() and a close item through finish().
 */
package com.miravex.infocamp.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public class RegisterFragment extends FragmentBase {

    /**
     * Passes the dialing code through the fragment arguments under the "phoneCode" key, which
     * onCreate reads back.
     */
    public static RegisterFragment newInstance(String phoneCode)
    {
        RegisterFragment myFragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString("phoneCode", phoneCode);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Built in onCreateView; submit() reads the entered values from it by element key ("name",
     * "mobile", "birthday").
     */
    private FormBuildHelper formBuilder;
    /**
     * Default code, replaced in onCreate by the argument and also shown in the mobile field's
     * title.
     */
    private String phoneCode = "973";

    private void submit()
    {
        // The dialog is dismissed in both onFailure and onFinish, so either outcome of the request
        // closes it.
        progressHud.show();

        RequestParams params = new RequestParams();
        params.add("name", formBuilder.getFormElement("name").getValue());
        // Birthday is optional: the key is added only when a date was picked, so an empty value is
        // left out of the request instead of being sent blank.
        if(formBuilder.getFormElement("birthday").getValue().length()>0)
            params.add("birthday", formBuilder.getFormElement("birthday").getValue());
        params.add("mobile", formBuilder.getFormElement("mobile").getValue());
        // The dialing code goes as its own parameter, apart from the mobile number the user typed.
        params.add("countryCode", phoneCode);
        params.add("account", Global.InfocampAccountId);

        // Segments naming the endpoint, passed to reqURL together with the form parameters.
        String[] request = {"pub", "register"};
        App.getAPI().reqURL(request, params, false, new ApiHandler() {

            @Override
            public void onFailure(final String error) {
                progressHud.dismiss();
                Global.alert(getString(R.string.error), error, getActivity());
            }

            @Override
            public void onFinish(Map<String, Object> data){
                progressHud.dismiss();

                // Any status other than "success" is expected to carry an "errors" list, whose
                // entries are joined one per line, so two messages become a two-line alert.
                if(data.get("status").equals("success")) {
                    showFragment(VerifyRegister.newInstance());
                }
                else {
                    List errors = (List) data.get("errors");
                    Global.alert(getString(R.string.error), TextUtils.join("\n", errors), getActivity());
                }

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Replaces the default code with the value given to newInstance.
        phoneCode = args.getString("phoneCode");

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
        // Inflate the layout for this fragment
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {
            @Override
            public void onValueChanged(FormElement formElement) {

            }

            // A click reported by the form starts submission.
            @Override
            public void onClickListener(FormElement formElement) {
                submit();
            }
        });
        // Order here is display order: header, name, mobile, birthday, an untitled header, then
        // the submit button.
        List formItems = new ArrayList<>();

        formItems.add(new FormHeader()
                .setTitle(getString(R.string.register))
        );
        formItems.add(new FormElement()
                .setKey("name")
                .setTitle(getString(R.string.name))
                .setType(FormElement.TYPE_TEXT)
                .setRequired(true));
        formItems.add(new FormElement()
                .setKey("mobile")
                .setTitle(getString(R.string.mobile) + " (" + phoneCode+")")
                .setType(FormElement.TYPE_PHONE)
                .setRequired(true));
        formItems.add(new FormElement()
                .setKey("birthday")
                .setDateFormat("dd-MM-yyyy")
                .setTitle(getString(R.string.birthday))
                .setHint(getString(R.string.optional))
                .setDateMax(System.currentTimeMillis())
                .setType(FormElement.TYPE_DATE));
        
        formItems.add(new FormHeader()
                .setTitle("")
        );
        
        formItems.add(new FormElement()
                .setKey("submit")
                .setType(FormElement.TYPE_BUTTON)
                .setTitle(getString(R.string.register)));

        formBuilder.addFormElements(formItems);
        // Redraws the list so the elements just added appear.
        formBuilder.refreshView();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home steps back one screen, while close ends the flow through finish() and still returns
        // false.
        switch (item.getItemId()) {
            case android.R.id.home :
                back();
                return true;
            case R.id.action_close :
                finish();
                return false;
            default :
                return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports the screen by the class's simple name each time the fragment starts.
        App.gaSendScreenName(getClass().getSimpleName());
    }
}
