/*
 * Lists the trips given in its arguments, showing each row's title and departure date, and opens
 * MyTrip for the row that is tapped. newInstance stores the list in the Bundle, and onCreate
 * restores it. onCreateView then wraps it in a view-holder ArrayAdapter, while onStart sets the
 * activity title. Each trip is a map that must carry "title" and a numeric "departure" in seconds.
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
import com.miravex.infocamp.utils.Global;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MyTrips extends FragmentBase {

    private ArrayList<Map<String, Object>> trips;
    private ListView listView;

    public MyTrips() {
    }

    public static MyTrips newInstance(ArrayList<Map<String, Object>> trips, String title) {
        MyTrips fragment = new MyTrips();
        Bundle args = new Bundle();
        // The list is stored as a Serializable, so the maps inside it must be serializable for the
        // arguments to be saved.
        args.putSerializable("trips", trips);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the key is absent, trips stays null and the adapter's getCount reports zero rows.
        if (getArguments() != null && getArguments().containsKey("trips")) {
            trips = (ArrayList<Map<String, Object>>) getArguments().getSerializable("trips");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_list, container, false);
        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Handle selections
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                App.gaSendClick("Show MyTrip Options");
                // getItemAtPosition returns the adapter's getItem, i.e. the trip map for the
                // tapped row.
                Map<String, Object> trip = (Map<String, Object>) parent.getItemAtPosition(position);
                // The trip's "title" becomes the new screen's title, and "my_trips" is the tag
                // passed with the new fragment.
                showFragment(MyTrip.newInstance(trip, trip.get("title").toString()), "my_trips");

            }
        });

        MyTripsAdapter adapter = new MyTripsAdapter(getContext(), trips);
        // Logs how many rows the adapter reports.
        App.LogInfo(" " + adapter.getCount());
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(App.getFontStringBold(getString(R.string.my_trips), getActivity()));
        App.gaSendScreenName(this.getClass().getSimpleName());
    }

    private class MyTripsAdapter extends ArrayAdapter<Map<String, Object>> {

        private Context context;
        private List<Map<String, Object>> mValues;

        /**
         * The same list is given to the superclass and kept in mValues; getCount and getItem read
         * mValues, and getCount returns 0 when it is null.
         */
        private MyTripsAdapter(Context context, List<Map<String, Object>> objects) {
            super(context, R.layout.trip_row, objects);
            this.context = context;
            this.mValues = objects;
        }

        @Override
        public int getCount() {
            if (mValues == null) return 0;
            else return mValues.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return mValues.get(position);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            ViewHolder viewHolder;

            // A new row is inflated only when there is no recycled view; its TextViews and
            // typefaces are set once and cached in the tag for reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.trip_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = convertView.findViewById(R.id.title);
                viewHolder.infoView = convertView.findViewById(R.id.info);

                viewHolder.titleView.setTypeface(App.TypefaceBold(context));
                viewHolder.infoView.setTypeface(App.TypefaceLight(context));

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> item = getItem(position);
            viewHolder.titleView.setText(item.get("title").toString());
            // "departure" is seconds parsed as an int, then widened to long before multiplying by
            // 1000 for milliseconds, e.g. "3600" becomes 3,600,000 ms; text with decimals or above
            // the int range throws NumberFormatException.
            long timestamp = Integer.parseInt(item.get("departure").toString());
            // Pattern gives short weekday, two-digit day, short month name and four-digit year.
            viewHolder.infoView.setText(Global.formatDate(new Date(timestamp * 1000), "E dd MMM yyyy"));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Row ids are not stable, so the list cannot keep item identity across data changes.
            return false;
        }

        private class ViewHolder {
            private TextView titleView;
            private TextView infoView;
        }
    }
}
