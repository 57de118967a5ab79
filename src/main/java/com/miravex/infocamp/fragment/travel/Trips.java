/*
 * Shows a list of trip packages passed in through the arguments, each row with a photo, a title, a
 * seat count and a no-seats overlay; tapping a row opens TripsDetails. onCreate reads the trips,
 * and onCreateView sets up the list and calls loadElementsSetting. That method fetches the
 * show_trips_titles setting and only then attaches the adapter, because getView reads that
 * setting. On failure no adapter is attached, so the list stays empty.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Trips extends FragmentBase {

    private ListView listView;
    private ArrayList<Map<String, Object>> trips;
    /**
     * When it equals "no", getView hides the row titles; it must be set before any row is drawn.
     */
    private String showTripsTitles;
    private String categoryId = "0";

    private void loadElementsSetting() {

        progressHud.show();


        String[] params = {"app", "getMobileAppElementsSetting"};
        App.getAPI().reqURL(params, true, new ApiHandler() {
            @Override
            public void onFailure(String message) {
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> result) {

                progressHud.dismiss();


                showTripsTitles = result.get("show_trips_titles").toString();


                // The adapter is built only after the setting has arrived.
                TripsAdapter adapter = new TripsAdapter(getContext(), trips);

                App.LogInfo(" " + adapter.getCount());

                listView.setAdapter(adapter);

            }
        });

    }

    /**
     * The trips list travels in the arguments as a Serializable, and onCreate casts it back.
     */
    public static Trips newInstance(ArrayList<Map<String, Object>> trips, String title) {
        Trips fragment = new Trips();
        Bundle args = new Bundle();
        args.putSerializable("trips", trips);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("trips")) {
            trips = (ArrayList<Map<String, Object>>) getArguments().getSerializable("trips");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);

        // A 15-pixel gap between the trip cards.
        listView.setDividerHeight(15);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                App.gaSendClick("Show Trips Details");

                Map<String, Object> trip = (Map<String, Object>) parent.getItemAtPosition(position);
                // The trip's "title" becomes the details screen's title, and "trips" is the tag
                // passed to showFragment.
                showFragment(TripsDetails.newInstance(trip, trip.get("title").toString()), "trips");

            }
        });

        loadElementsSetting();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }

    private class TripsAdapter extends ArrayAdapter<Map<String, Object>> {

        private Context context;
        private List<Map<String, Object>> mValues;
        private ImageLoader imageLoader;

        private TripsAdapter(Context context, List<Map<String, Object>> values) {
            super(context, R.layout.trip_package_row, values);

            this.context = context;
            this.mValues = values;
            // Image shown while a photo loads or when it cannot be loaded.
            imageLoader = new ImageLoader(getContext(), R.drawable.no_image_vert);
        }

        public int getCount() {
            return mValues.size();
        }

        public Map<String, Object> getItem(int position) {
            return mValues.get(position);
        }

        /**
         * Parses "tid" as an int, so "12" gives id 12; a tid that is not an integer throws
         * NumberFormatException.
         */
        public long getItemId(int position) {

            return Integer.parseInt(mValues.get(position).get("tid").toString());
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;

            // Only new row views get a holder; recycled ones reuse the holder from their tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.trip_package_row, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.titleView = (TextView) rowView.findViewById(R.id.title);
                holder.imageView = (ImageView) rowView.findViewById(R.id.image);

                holder.noSeatsView = (ImageView)rowView.findViewById(R.id.no_seats);
                holder.seatsCount = (TextView)rowView.findViewById(R.id.count);

                holder.titleView.setTypeface(App.TypefaceBold(context));
                holder.titleView.setTextColor(Color.parseColor("#ffffff"));

                rowView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();

            Map<String, Object> row = getItem(position);
            holder.titleView.setText(
                    row.get("title").toString()
            );

            String url = row.get("photo").toString();

            imageLoader.DisplayImage(url, holder.imageView);

            // The seat count arrives as a Double and is truncated, so 3.0 shows as 3.
            int seats = ((Double) row.get("availableSeats")).intValue();
            holder.seatsCount.setText(String.valueOf(seats));


            // Titles are hidden only when the setting is exactly "no".
            if (showTripsTitles.equals("no")) {

                holder.titleView.setVisibility(View.INVISIBLE);

            }

            System.out.println("roooooow "+row);


            // show the overlay (img) when no seats are left
            if(mValues.get(position).get("availableSeats").toString().equals("0.0")) {
                // The check compares the Double's text form, so zero seats reads "0.0", the same
                // value that shows a count of 0 above.
                holder.noSeatsView.setVisibility(View.VISIBLE);
            }else{
                // Resetting is needed because a recycled row may still show the overlay from a
                // sold-out trip.
                holder.noSeatsView.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }


        private class ViewHolder {
            private TextView titleView;
            private ImageView imageView;
            private ImageView noSeatsView;
            private TextView seatsCount;
        }

        /**
         * Stable ids hold because each id is the trip's tid from getItemId, not its position.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
