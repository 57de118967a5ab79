/*
 * The open trips (travel/getTrips): once they are loaded, a Trips fragment showing them is put in
 * this fragment's container as its child, under this fragment's title. Global opens it for
 * "TripsHomeViewController" with only a title argument.
 */
package com.miravex.infocamp.fragment.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TripsHome extends FragmentBase {

    public TripsHome() {
    }

    private void loadData() {
        progressHud.show();
        App.getAPI().reqURL(new String[]{"travel", "getTrips"}, false, new ApiHandler() {
            @Override
            public void onFailure(String error) {
                progressHud.dismiss();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                // The answer may come after the user has left; only a fragment still shown gets
                // its child.
                if (isAdded() && data.get("status").equals("success") && data.get("trips") instanceof List) {
                    ArrayList<Map<String, Object>> trips = new ArrayList<>((List<Map<String, Object>>) data.get("trips"));
                    String title = getArguments() != null && getArguments().getString("title") != null
                            ? getArguments().getString("title") : getString(R.string.trip);
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.trips_home_container, Trips.newInstance(trips, title))
                            .commit();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trips_home, container, false);
        loadData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }
}
