/*
 * Base for the app's fragments: it creates a progress HUD, reapplies the title and app language on
 * every start, and wraps navigation. Navigation happens either inside the current activity's
 * fragment container or by launching ShowFragment with the target's class name and arguments. A
 * static map passed through setData and getData lets a caller hand values to the next fragment
 * without a Bundle. It is one slot for the whole process, so each setData replaces what the
 * previous caller stored.
 */
package com.miravex.infocamp.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.miravex.infocamp.App;
import com.miravex.infocamp.MainActivity;
import com.miravex.infocamp.R;
import com.miravex.infocamp.ShowFragment;

import java.util.Locale;
import java.util.Map;

public class FragmentBase extends Fragment {
    private static Map<String, Object> data = null;
    private String mytitle = null;
    protected KProgressHUD progressHud;

    /**
     * These mirror Activity.RESULT_CANCELED (0) and RESULT_OK (-1) for setResult; they are static
     * but not final.
     */
    public static int RESULT_CANCELED = 0;
    public static int RESULT_OK = -1;

    public static Map<String, Object> getData() {
        return data;
    }

    public static void setData(Map<String, Object> data) {
        FragmentBase.data = data;
    }

    /**
     * With an empty back stack there is nothing to pop inside the activity, so the fragment tries
     * to close its host instead.
     */
    public void back() {
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0)
            finish();
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }

    public void finish() {
        // In any other host, such as MainActivity, this does nothing.
        if (getActivity() instanceof ShowFragment)
            getActivity().finish();
    }

    public ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public void initHome() {
        System.out.println("current activity: " + getActivity());

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).initHome();
        }
    }

    public void initHome(Fragment fragment) {
        System.out.println("current activity: " + getActivity() + " context: " + getContext());

        if(getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).initHome(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The HUD is built in onCreate with the activity as context, so subclasses must call
        // super.onCreate before using progressHud. It cannot be cancelled by the user, so every
        // show needs a matching dismiss.
        progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The title comes from the "title" argument, as set by factories such as
        // NotificationDetails.newInstance.
        if(getArguments() != null && getArguments().containsKey("title")) {
            mytitle = getArguments().getString("title");
            getActivity().setTitle(App.getFontStringBold(mytitle, getActivity()));
        }

        // The default locale and the resource configuration are reset to App.getLang on every
        // start, so a language change appears when the next fragment starts.
        Locale locale = new Locale(App.getLang());
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.setLocale(locale);

        getContext().getResources().updateConfiguration(config, getContext().getResources().getDisplayMetrics());
    }

    public void setActionBarLogo(int drawableId) {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(drawableId);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public void setResult(int state) {
        getActivity().setResult(state);
    }

    public void setResult(int state, Intent i) {
        getActivity().setResult(state, i);
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, null);
    }

    public void showFragment(Fragment fragment, String name) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();

        // Replaces whatever is in fragment_container and records the step on the back stack under
        // name, which may be null; this entry is what back pops.
        fTransaction.replace(R.id.fragment_container, fragment);
        fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fTransaction.addToBackStack(name);
        fTransaction.commit();
    }

    public void startFragment(@NonNull Fragment fragment) {
        Intent intent = new Intent(getContext(), ShowFragment.class);
        // Only the class name and the arguments bundle travel in the intent; any other state set
        // on the passed instance is not carried.
        intent.putExtra("className", fragment.getClass().getName());

        if(fragment.getArguments() != null)
            intent.putExtra("fragArgs", fragment.getArguments());

        startActivity(intent);
    }

    public void startFragmentForResult(@NonNull Fragment fragment, int requestCode) {
        Intent intent = new Intent(getContext(), ShowFragment.class);
        intent.putExtra("className", fragment.getClass().getName());

        if(fragment.getArguments() != null)
            intent.putExtra("fragArgs", fragment.getArguments());

        startActivityForResult(intent, requestCode);
    }

    public void updateBadgeCount(String count) {
        System.out.println("current activity: " + getActivity());

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateBadgeCount(count);
        }
    }
}
