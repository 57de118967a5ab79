/*
 * Shows one fragment on its own screen: the fragment class named by the extra "className", with
 * the extra "fragArgs" as its arguments (FragmentBase.startFragment builds that intent). The up
 * button closes the screen when the fragment does not handle it; the result is whatever the
 * fragment set through FragmentBase.setResult.
 */
package com.miravex.infocamp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.miravex.infocamp.utils.SMContextWrapper;

public class ShowFragment extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(SMContextWrapper.wrap(base, App.getLang()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState != null)
            return;
        Fragment fragment;
        try {
            fragment = (Fragment) Class.forName(getIntent().getStringExtra("className")).newInstance();
        } catch (Exception e) {
            App.LogInfo("ShowFragment: no fragment " + getIntent().getStringExtra("className") + ": " + e);
            finish();
            return;
        }
        fragment.setArguments(getIntent().getBundleExtra("fragArgs"));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
