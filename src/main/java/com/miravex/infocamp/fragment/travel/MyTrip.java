/*
 * Shows a trip's hub screen with two cards, one for the trip program and one for its pictures,
 * each with a badge giving a count. newInstance copies the trip map into the arguments, and
 * onCreate reads it back, zeroes both counts and requests the counters. onCreateView builds the
 * two cards and their adapter. When the counters arrive, the badges of cards 0 and 1 are rebuilt
 * and the adapter redraws, so the order of the cards, program then pictures, must match those
 * indexes. Tapping a card opens either the program or a gallery for the trip's tid, titled after
 * this screen's title.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nekocode.badge.BadgeDrawable;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyTrip extends FragmentBase {


    private GridView gridView;
    /**
     * Index 0 is the program card and index 1 the pictures card; loadData depends on that order
     * and the click handler on the mId strings.
     */
    ArrayList<TripCard> cards;
    /**
     * Zeroed in onCreate, so the first badges show 0 until the counters arrive.
     */
    private Integer picturesCount;
    private Integer programsCount;


    private Map<String, Object> trip;


    private MyTripAdapter adapter;

    private String title;

    private LinearLayout rootView;

    /**
     * Divides the grid's height, so each of the two cards gets about half of it as its minimum
     * height.
     */
    private Integer rowsCount = 2;

    /**
     * Scales dp by the screen density over the 160 dpi baseline: 8 dp at 480 dpi is 8 × 3 = 24 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }


    private void loadData() {
        progressHud.show();
        // Needs the trip map read in onCreate, with a tid value that becomes the last route
        // segment.
        String[] route = {"trips", "tripCounters", trip.get("tid").toString()};

        App.getAPI().reqURL(route, false, new ApiHandler() {
            @Override
            public void onFailure(String response) {
                progressHud.dismiss();
            }


            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                // The counts are dropped if the fragment has left its activity, since building a
                // badge needs a context.
                if (!isAdded()) return;

                if (data.get("status").equals("success")) {


                    try {
                        // Each count falls back to 0 when its text is not an integer, so "7" gives
                        // 7 but "7.0" gives 0.
                        picturesCount = Integer.valueOf(data.get("photos_count").toString());

                    } catch (NumberFormatException e) {
                        System.out.println("Could not parse " + e);
                        picturesCount = 0;
                    }

                    try {
                        programsCount = Integer.valueOf(data.get("programs_count").toString());

                    } catch (NumberFormatException e) {
                        System.out.println("Could not parse " + e);
                        programsCount = 0;
                    }

                    // Update cards.
                    MyTrip.this.cards.get(0).setmBadge(getBadgeDrawable(programsCount));
                    MyTrip.this.cards.get(1).setmBadge(getBadgeDrawable(picturesCount));


                    // Redraws the rows so getView reads the new badges.
                    adapter.notifyDataSetChanged();


                }
            }
        });
    }


    public static MyTrip newInstance(Map<String, Object> trip, String title) {

        // Copied into a HashMap, which is Serializable, so the trip can go into the bundle
        // whatever Map type was passed in.
        HashMap<String, Object> tripCopy = new HashMap<>();
        tripCopy.putAll(trip);


        MyTrip fragment = new MyTrip();
        Bundle args = new Bundle();
        args.putSerializable("trip", tripCopy);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }


    public static int sp2px(Context context, float spVal) {
        // Scales sp by the font scale and rounds to the nearest pixel by adding 0.5 before the
        // cast: 16 sp at scaledDensity 2.0 is 32 px.
        return (int) (spVal * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Renders the number as a badge span with 16 sp text and 10 sp padding, ready to be set as
     * TextView text.
     */
    public SpannableString getBadgeDrawable(Integer number_value) {
        BadgeDrawable drawable = new BadgeDrawable.Builder()
                .type(1)
                .textSize(sp2px(getContext(), 16))
                .padding(sp2px(getContext(), 10), sp2px(getContext(), 10), sp2px(getContext(), 10), sp2px(getContext(), 10), sp2px(getContext(), 10))
                .number(number_value)
                .build();

        return new SpannableString(drawable.toSpannable());
    }


    /**
     * Reads the title from the arguments on first use and keeps it in the field for later calls.
     */
    public String getTitle() {
        if (title == null) {
            assert getArguments() != null;
            this.title = getArguments().getString("title");
        }
        return title;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("trip")) {
            this.trip = (Map<String, Object>) getArguments().getSerializable("trip");
        }
        picturesCount = 0;
        programsCount = 0;

        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout)      inflater.inflate(R.layout.trip_grid_view, container, false);
        gridView = (GridView) rootView.findViewById(R.id.trip_grid_view);
        // One column, so the two cards are stacked vertically.
        gridView.setNumColumns(1);

        this.cards = new ArrayList<>();


        cards.add(new TripCard(R.drawable.trips, getString(R.string.trip_program), getBadgeDrawable(programsCount), "trip_program"));
        cards.add(new TripCard(R.drawable.pictures, getString(R.string.pictures), getBadgeDrawable(picturesCount), "trip_pictures"));

        adapter = new MyTripAdapter(getContext(), cards);
        gridView.setAdapter(adapter);


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Cards are told apart by mId: "trip_program" opens the program, and any other
                // card opens the gallery.
                if (cards.get(position).getmId().equals("trip_program")) {
                    App.gaSendClick("Show Trip Program");
                    showFragment(MyTripProgram.newInstance(trip, getTitle() + " - " + getString(R.string.trip_program)), "my_trip");
                } else {
                    App.gaSendClick("Show Trip Pictures");
                    // The gallery receives only the trip id under "tripId", not the whole trip
                    // map.
                    Map<String, Object> data = new HashMap<>();
                    data.put("tripId", trip.get("tid").toString());
                    showFragment(MyTripGallery.newInstance(data, getTitle() + " - " + getString(R.string.pictures)), "my_trip");
                }
            }
        });

        return rootView;
    }


    @Override
    public void onStart() {

        super.onStart();

        App.gaSendScreenName(getClass().getSimpleName());
    }


    /**
     * Binds each TripCard to a view; cardsList is the same list as the fragment's cards, so badge
     * changes made there show after notifyDataSetChanged.
     */
    private class MyTripAdapter extends ArrayAdapter<TripCard> {

        private List<TripCard> cardsList = new ArrayList<>();
        private Context context;


        private MyTripAdapter(Context context, ArrayList<TripCard> cards) {
            super(context, R.layout.trip_grid_single, cards);
            this.context = context;
            this.cardsList = cards;
        }


        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            LayoutInflater inflater;

            if (view == null) {
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.trip_grid_single, parent, false);
            }


            // Grid height minus an 8 dp margin, split across rowsCount: a 1000 px grid at 480 dpi
            // gives (1000 - 24) / 2 = 488 px per card.
            view.setMinimumHeight((gridView.getMeasuredHeight() - (int) convertDpToPixel(8, getContext())) / rowsCount);

            TripCard currentCard = cardsList.get(position);

            System.out.println("currentCard: " + currentCard.getmName());

            final ImageView imageView = (ImageView) view.findViewById(R.id.trip_card_image);


            imageView.setImageResource(currentCard.getmImageDrawable());


            TextView titleView = (TextView) view.findViewById(R.id.trip_card_title);
            titleView.setText(currentCard.getmName());
            titleView.setTypeface(App.TypefaceLight(context));

            TextView badgeView = (TextView) view.findViewById(R.id.trip_card_badge);

            // The badge is a spannable, so the TextView shows the badge drawable rather than plain
            // digits.
            badgeView.setText(currentCard.getmBadge());


            return view;
        }


    }

}
