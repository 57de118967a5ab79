/*
 * Shows the page for one trip as a two-column grid of four cards, each with a count badge:
 * program, travelers, pictures and notifications. onCreate reads the trip map from the arguments,
 * zeroes the four counters and calls loadData, which requests the counters for the trip's "tid".
 * onCreateView builds the cards in a fixed order with badges from the current counters. When the
 * counters arrive, loadData replaces the badges by card index and notifies the adapter. A click
 * routes by card id to the matching trip fragment through showFragment, tagged "trip_manage".
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Context;
import android.content.res.Resources;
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
import com.miravex.infocamp.fragment.AdminNotifications;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the single trip page.
 * <p>
 * it contains a grid view that helps navigating between the
 * trip program {@link TripProgram},
 * the travelers of this trip {@link TripTravelers},
 * the pictures of this trip {@link TripGallery}
 * and trip notification {@link AdminNotifications}.
 * <p>
 * this class extend the general {@link FragmentBase} class.
 */
public class TripManage extends FragmentBase {
    /**
     * The four grid cards; their order matters because loadData updates badges by index 0 to 3 in
     * the order onCreateView adds them.
     */
    ArrayList<TripCard> cards;
    private TripManageAdapter adapter;
    private GridView gridView;
    /**
     * Trip map taken from the arguments; its "tid" value identifies the trip in requests and in
     * the fragments opened from the grid.
     */
    private Map<String, Object> trip;
    /**
     * Start at 0 in onCreate; each one is replaced when the counters answer arrives, and a value
     * that fails to parse becomes 0.
     */
    private Integer programsCount, travelersCount, picturesCount, notificationsCount;
    /**
     * Filled lazily by getTitle from the "title" argument.
     */
    private String title;

    /**
     * Loads the trip counters from the back end for this trip's id
     * and shows them as badges on the grid cards.
     */
    private void loadData() {

        // The dialog is dismissed both on failure and on any answer.
        progressHud.show();
        String[] urlKey = {"trips", "tripCounters", this.trip.get("tid").toString()};
        App.getAPI().reqURL(urlKey, false, new ApiHandler() {
            @Override
            public void onFailure(String error) {
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> result) {
                progressHud.dismiss();
                // Skips all updates once the fragment is no longer attached, since badges need a
                // context.
                if (!isAdded()) return;
                if (result.get("status").equals("success")) {
                    try {
                        // Each counter is parsed on its own, so one bad value does not drop the
                        // others: "12" gives 12, while "n/a" throws NumberFormatException and
                        // gives 0.
                        programsCount = Integer.valueOf(result.get("programs_count").toString());
                    } catch (NumberFormatException e) {
                        System.out.println("Could not parse " + e);
                        programsCount = 0;
                    }
                    try {
                        travelersCount = Integer.valueOf(result.get("travelers_count").toString());
                    } catch (NumberFormatException e) {
                        System.out.println("Could not parse " + e);
                        travelersCount = 0;
                    }
                    try {
                        picturesCount = Integer.valueOf(result.get("photos_count").toString());
                    } catch (NumberFormatException e) {
                        System.out.println("Could not parse " + e);
                        picturesCount = 0;
                    }
                    try {
                        notificationsCount = Integer.valueOf(result.get("notifications_count").toString());
                    } catch (NumberFormatException e) {
                        System.out.println("Could not parse " + e);
                        notificationsCount = 0;
                    }
                    // Indexes 0 to 3 match the card order in onCreateView: program, travelers,
                    // pictures, notifications.
                    cards.get(0).setmBadge(getBadgeDrawable(programsCount));
                    cards.get(1).setmBadge(getBadgeDrawable(travelersCount));
                    cards.get(2).setmBadge(getBadgeDrawable(picturesCount));
                    cards.get(3).setmBadge(getBadgeDrawable(notificationsCount));
                    // Makes the grid rebind its cells so the new badges appear.
                    adapter.notifyDataSetChanged();

                }
            }
        });


    }

    /**
     * Copies the trip into a HashMap, which is Serializable, so any Map type can be stored in the
     * Bundle; the copy is shallow, so values are shared.
     */
    public static TripManage newInstance(Map<String, Object> trip, String title) {
        HashMap<String, Object> newTrip = new HashMap<>();
        newTrip.putAll(trip);
        TripManage fragment = new TripManage();
        Bundle args = new Bundle();
        args.putSerializable("trip", newTrip);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public static int sp2px(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // Converts sp to pixels, rounding to nearest for positive values. Example: 16 sp at scaled
        // density 2.0 gives 32.5, truncated to 32.
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * @param number the number shown in the badge of a grid card.
     * @return the number with a background, based on {@link BadgeDrawable}.
     */

    public SpannableString getBadgeDrawable(Integer number) {
        // Uses getContext() for sizes, so it can only be called while the fragment is attached;
        // the badge shows the given number at 16 sp with 10 sp padding.
        BadgeDrawable badge = new BadgeDrawable.Builder()
                .type(1)
                .textSize(sp2px(getContext(), 16))
                .padding(sp2px(getContext(), 10), sp2px(getContext(), 10), sp2px(getContext(), 10), sp2px(getContext(), 10), sp2px(getContext(), 10))
                .number(number)
                .build();
        // Turns the badge into spannable text, so a TextView can show it through setText.
        return new SpannableString(badge.toSpannable());
    }

    public String getTitle() {
        // Read once from the arguments and cached for later calls.
        if (title == null) {
            assert this.getArguments() != null;
            title = this.getArguments().getString("title");
        }
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trip is set only when the arguments hold it, as newInstance always arranges.
        if (this.getArguments() != null && this.getArguments().containsKey("trip")) {
            this.trip = (Map<String, Object>) getArguments().getSerializable("trip");

        }

        // Zeroed before the request, so the cards built in onCreateView show 0 until the answer
        // arrives.
        this.picturesCount = 0;
        this.programsCount = 0;
        this.travelersCount = 0;
        this.notificationsCount = 0;
        // Called from onCreate, so counters are requested once per fragment instance, not each
        // time its view is recreated.
        loadData();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout;

        layout = (LinearLayout) inflater.inflate(R.layout.trip_grid_view, container, false);

        gridView = (GridView) layout.findViewById(R.id.trip_grid_view);
        // Four cards in two columns form a 2 by 2 grid; left-to-right direction keeps the card
        // positions fixed in right-to-left locales.
        gridView.setNumColumns(2);
        gridView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        cards = new ArrayList<TripCard>();

        cards.add(new TripCard(R.drawable.trips, getString(R.string.trip_program), getBadgeDrawable(programsCount), "trip_program"));
        cards.add(new TripCard(R.drawable.travellers, getString(R.string.travelers), getBadgeDrawable(travelersCount), "trip_travelers"));
        cards.add(new TripCard(R.drawable.pictures, getString(R.string.pictures), getBadgeDrawable(picturesCount), "trip_pictures"));
        cards.add(new TripCard(R.drawable.bell, getString(R.string.notifications), getBadgeDrawable(notificationsCount), "trip_notifications"));

        adapter = new TripManageAdapter(this.getContext(), cards);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentBase fragment;
                // Routes by card id rather than position, so card order only matters to loadData.
                if (cards.get(position).getmId().equals("trip_program")) {
                    App.gaSendClick("Show Trip Program");
                    fragment = TripProgram.newInstance(trip, getTitle() + " - " + getString(R.string.trip_program));
                } else if (cards.get(position).getmId().equals("trip_travelers")) {
                    App.gaSendClick("Show Trip Travelers");
                    fragment = TripTravelers.newInstance(trip.get("tid").toString(), getTitle() + " - " + getString(R.string.travelers));
                } else if (cards.get(position).getmId().equals("trip_notifications")) {
                    App.gaSendClick("Show Trip Notification Options");
                    ArrayList<String> types = new ArrayList<>();
                    types.add("evaluation");
                    types.add("photos");
                    types.add("general");
                    // Notifications open directly with three notification types and return,
                    // skipping the shared showFragment call below.
                    showFragment(AdminNotifications.newInstance(trip.get("tid").toString(), getTitle() + " - " + getString(R.string.notifications), types), "trip_manage");
                    return;
                } else {
                    // Any other id, which here is only "trip_pictures", opens the gallery.
                    App.gaSendClick("Show Trip Pictures");
                    fragment = TripGallery.newInstance(trip, getTitle() + " - " + getString(R.string.pictures));
                }
                showFragment(fragment, "trip_manage");
            }
        });


        return layout;

    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts dp to pixels with densityDpi / 160. Example: 8 dp at 320 dpi gives 16 px.
        return dp * (metrics.densityDpi / 160f);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this class's simple name as the screen on every start, including returns from
        // other fragments.
        App.gaSendScreenName(getClass().getSimpleName());
    }

    /**
     * used to show each square in the grid.
     * adapter is a mediator between the grid and the array list of {@link TripManage#cards}
     */
    private class TripManageAdapter extends ArrayAdapter<TripCard> {
        private Context context;
        /**
         * Refers to the list passed in, the same list as cards, so badge changes show after
         * notifyDataSetChanged.
         */
        private List<TripCard> cardsList = new ArrayList<>();

        private TripManageAdapter(@NonNull Context context, ArrayList<TripCard> list) {
            super(context, R.layout.trip_grid_single, list);
            this.context = context;
            this.cardsList = list;
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View listItem = convertView;
            if (listItem == null)
                listItem = LayoutInflater.from(context).inflate(R.layout.trip_grid_single, parent, false);
            // Two rows share the grid's measured height minus an 8 dp gap. Example: 1000 px height
            // and a 16 px gap give (1000 - 16) / 2 = 492 px per square.
            int squareHeight = (gridView.getMeasuredHeight() - (int) convertDpToPixel(8, getContext())) / 2;
            // A minimum height, so cell content can still grow a cell past it.
            listItem.setMinimumHeight(squareHeight);
            TripCard currentCard = cardsList.get(position);
            ImageView image = (ImageView) listItem.findViewById(R.id.trip_card_image);
            image.setImageResource(currentCard.getmImageDrawable());

            TextView name = (TextView) listItem.findViewById(R.id.trip_card_title);
            name.setText(currentCard.getmName());
            name.setTypeface(App.TypefaceLight(context));


            TextView badge = (TextView) listItem.findViewById(R.id.trip_card_badge);
            // The badge is a spannable built by getBadgeDrawable, shown as the text of this view.
            badge.setText(currentCard.getmBadge());

            return listItem;

        }


    }

}
