/*
 * Settings screen built as a form with three parts: app language, push notification switches, and
 * a button that either starts registration or logs out. initForm builds the elements from current
 * state: the selected language, the OneSignal subscription, and whether a user id exists. It runs
 * again after any change to that state, namely a language switch, a logout or a successful login
 * result. Switch changes go straight to OneSignal. Turning notifications on also calls
 * updateOneSignalUserId on the API.
 */
package com.miravex.infocamp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.onesignal.OneSignal;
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

public class UserSettings extends FragmentBase {

    /**
     * Created in onCreateView and used by initForm and the form listener, so initForm must not run
     * before onCreateView.
     */
    private FormBuildHelper formBuilder;

    public static UserSettings newInstance() {
        return new UserSettings();
    }

    public void initForm() {
        List<FormObject> formItems = new ArrayList<>();
        formItems.add(new FormHeader().setTitle(getString(R.string.app_language)));

        List<String> languagesList = new ArrayList<>();
        // Labels pair by index with languagesValuesList: the first label maps to "ar" and
        // "English" maps to "en". Both lists must keep the same order and length.
        languagesList.add("\u0627\u0644\u0639\u0631\u0628\u064a\u0629");
        languagesList.add("English");

        List<String> languagesValuesList = new ArrayList<>();
        languagesValuesList.add("ar");
        languagesValuesList.add("en");

        // The selected value comes from App.getLang(), so the form opens on the language in use;
        // onValueChanged reads the value, not the label.
        formItems.add(new FormElement().setKey("lang").setType(FormElement.TYPE_SELECT).setTitle(getString(R.string.language)).setOptions(languagesList).setOptionsValues(languagesValuesList).setSelectedValue(App.getLang()));

        formItems.add(new FormHeader().setTitle(getString(R.string.notifications_settings)));
        // The notifications switch starts from the live OneSignal subscription state, while sound
        // and vibrate start checked each time the form is built.
        boolean enabled = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getSubscribed();
        formItems.add(new FormElement().setKey("notifi").setType(FormElement.TYPE_SWITCH).setTitle(getString(R.string.notifications_run)).setChecked(enabled));
        formItems.add(new FormElement().setKey("sound").setType(FormElement.TYPE_SWITCH).setTitle(getString(R.string.notifications_sound)).setChecked(true));
        formItems.add(new FormElement().setKey("vibrate").setType(FormElement.TYPE_SWITCH).setTitle(getString(R.string.notifications_vibrate)).setChecked(true));

        formItems.add(new FormHeader().setTitle(""));
        // A null uid means no logged-in user and gives a Register button; any uid gives Logout.
        // loginLogout makes the same test when the button is pressed.
        int loginTitleId = Global.getUser().uid == null ? R.string.register : R.string.logout;
        formItems.add(new FormElement().setKey("login").setType(FormElement.TYPE_BUTTON).setTitle(getString(loginTitleId)));

        formBuilder.addFormElements(formItems);
        formBuilder.refreshView();
    }

    public void loginLogout() {
        if (Global.getUser().uid == null) {
            // Registration goes through country selection, and its result returns to
            // onActivityResult under Global.REQUEST_LOGIN.
            startFragmentForResult(SelectCountry.newInstance(), Global.REQUEST_LOGIN);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            CharSequence title = App.getFontStringBold(R.string.logout, getActivity());
            CharSequence msg = App.getFontStringBold(R.string.are_sure_you_want_to_logout, getActivity());
            CharSequence posBtnText = App.getFontStringBold(R.string.yes, getActivity());
            CharSequence negBtnText = App.getFontStringBold(R.string.no, getActivity());
            alertDialogBuilder.setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // remove from server.
                            progressHud.show();
                            RequestParams params = new RequestParams();
                            // The user fields are read here, before Global.logoutUser runs below,
                            // so the request still carries the departing user's id and mobile.
                            params.add("contact_id", Global.getUser().uid);
                            params.add("mobile", Global.getUser().uname);
                            params.add("account", Global.InfocampAccountId);
                            params.add("app_name", Global.getApplicationName(getContext()));
                            String[] url = {"pub", "logout"};
                            // The request is only sent here; the local logout below runs at once
                            // without waiting for the answer. Both callbacks only dismiss the HUD,
                            // and onFinish also logs the reply.
                            App.getAPI().reqURL(url, params, false, new ApiHandler() {
                                @Override
                                public void onFailure(String msg) {
                                    progressHud.dismiss();
                                }

                                @Override
                                public void onFinish(Map<String, Object> json) {
                                    App.LogInfo("INFO: " + json.toString());
                                    progressHud.dismiss();
                                }
                            });

                            // After the user is cleared, the home screen and the form are rebuilt
                            // so the button title goes back to Register.
                            Global.logoutUser();
                            initHome(UserSettings.this);
                            initForm();
                        }
                    }).setNegativeButton(negBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed login refreshes the screen; the form is rebuilt so the button reads
        // Logout.
        if (requestCode == Global.REQUEST_LOGIN && resultCode == RESULT_OK) {
            initHome(UserSettings.this);
            initForm();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        formBuilder = new FormBuildHelper(getActivity(), recyclerView, new OnFormElementListener() {
            @Override
            public void onClickListener(FormElement formElement) {
                // Keys are compared without regard to case, and only the login button reacts to
                // clicks.
                if(formElement.getKey().equalsIgnoreCase("login")) {
                    loginLogout();
                }
            }

            @Override
            public void onValueChanged(FormElement formElement) {
                if (formElement.getKey().equalsIgnoreCase("lang")) {
                    // Reads the chosen value rather than its label, giving "ar" or "en".
                    String new_lang = formBuilder.getFormElement("lang").getSelectedValue();
                    App.toggleLanguage(getContext(), new_lang);
                    // The home screen and this form are rebuilt so their text follows the newly
                    // set language.
                    initHome(UserSettings.this);
                    initForm();
                }
                else if(formElement.getKey().equalsIgnoreCase("notifi")) {
                    boolean value = formElement.isChecked();
                    OneSignal.setSubscription(value);
                    // The id is sent only when switching on; switching off just changes the
                    // OneSignal subscription.
                    if(value) {
                        App.getAPI().updateOneSignalUserId();
                    }
                }
                else if(formElement.getKey().equalsIgnoreCase("sound")) {
                    boolean value = formElement.isChecked();
                    OneSignal.enableSound(value);
                }
                else if(formElement.getKey().equalsIgnoreCase("vibrate")) {
                    boolean value = formElement.isChecked();
                    OneSignal.enableVibrate(value);
                }
            }
        });

        initForm();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(this.getClass().getSimpleName());
    }
}
