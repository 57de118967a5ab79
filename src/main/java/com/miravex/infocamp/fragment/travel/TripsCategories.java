/*
 * Lists the trip categories (travel/getTripsCategories), each with the number of its trips; a tap
 * opens the category's trips in Trips under the category's title. Global opens it for both
 * "DashboardViewController" and "TripsCategoriesViewController", with only a title argument.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TripsCategories extends FragmentBase {

    /**
     * Set in onCreateView. loadData fills it when the categories arrive.
     */
    private ListView listView;

    /**
     * The framework re-creates the fragment through this empty constructor.
     */
    public TripsCategories() {
    }

    /**
     * A category's "trips" may come as the number 0 when it has none; that counts as an empty list.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<Map<String, Object>> tripsOf(Map<String, Object> category) {
        // Worked cases: "trips" of 0 gives an empty list of size 0. A list of three maps gives a
        // new ArrayList of those three, the type Trips.newInstance takes.
        Object trips = category.get("trips");
        return trips instanceof List ? new ArrayList<>((List<Map<String, Object>>) trips) : new ArrayList<Map<String, Object>>();
    }

    private void loadData() {
        progressHud.show();
        // Requests every category together with its trips, so a tap needs no further request.
        App.getAPI().reqURL(new String[]{"travel", "getTripsCategories"}, false, new ApiHandler() {
            @Override
            public void onFailure(String error) {
                progressHud.dismiss();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                // Only a successful answer with a list replaces the adapter. A failure only hides
                // the progress.
                if (data.get("status").equals("success") && data.get("categories") instanceof List) {
                    listView.setAdapter(new CategoriesAdapter(getContext(), (List<Map<String, Object>>) data.get("categories")));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_list, container, false);
        // fragment_list is the plain one-list layout this screen fills.
        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                App.gaSendClick("Show Category Trips");
                Map<String, Object> category = (Map<String, Object>) parent.getItemAtPosition(position);
                // The tapped category's trips go to Trips already loaded, titled with the same key
                // the row shows.
                showFragment(Trips.newInstance(tripsOf(category), category.get(Global.getTitleKey("title")).toString()), "trips_categories");
            }
        });
        // The categories are fetched again each time the view is built.
        loadData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }

    private class CategoriesAdapter extends ArrayAdapter<Map<String, Object>> {

        private CategoriesAdapter(Context context, List<Map<String, Object>> categories) {
            super(context, R.layout.trip_row, categories);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View rowView, @NonNull ViewGroup parent) {
            // A new row is inflated and given its faces once. A recycled row only gets new texts.
            if (rowView == null) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.trip_row, parent, false);
                ((TextView) rowView.findViewById(R.id.title)).setTypeface(App.TypefaceBold(getContext()));
                ((TextView) rowView.findViewById(R.id.info)).setTypeface(App.TypefaceLight(getContext()));
            }
            // The count comes from tripsOf, so a category whose "trips" is 0 shows a count of zero
            // instead of failing on the cast.
            Map<String, Object> category = getItem(position);
            ((TextView) rowView.findViewById(R.id.title)).setText(category.get(Global.getTitleKey("title")).toString());
            ((TextView) rowView.findViewById(R.id.info)).setText(getString(R.string.trips_count, tripsOf(category).size()));
            return rowView;
        }
    }
}
