/*
 * Lists tour guides fetched from the server and opens a guide's details on tap, but only when a
 * server setting turns guide rating on. onCreateView fires two independent requests: loadData
 * fills the list through GuidesAdapter, and getGuiderRateSetting stores the setting in
 * rateSetting. That field is shared by the adapter, which hides each row's rating bar when it is
 * "0", and by the click listener, which ignores taps in that case. Because rateSetting starts as
 * "0", ratings stay hidden and taps do nothing until the setting arrives with another value.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.malinskiy.materialicons.IconDrawable;
import com.malinskiy.materialicons.Iconify;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;
import com.miravex.infocamp.utils.ImageLoader;
import com.vlonjatg.progressactivity.ProgressLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Guides extends FragmentBase {


    private ListView listView;
    private ProgressLayout progressLayout;
    /**
     * Whole-number part of the server's enRate, kept as text; "0" means rating is off, and any
     * other value turns it on.
     */
    String rateSetting = "0";

    /**
     * Fetches the flag that says whether guides can be rated and stores it in rateSetting.
     */
    private void getGuiderRateSetting() {
        progressHud.show();
        final String[] route = {"general", "showRateGuide"};
        App.getAPI().reqURL(route, false, new ApiHandler() {
            @Override
            public void onFailure(String response) {
                progressHud.dismiss();

            }

            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                if (data.get("status").equals("success")) {

                    // An empty enRate leaves the current value, so rating stays off by default.
                    if (!data.get("enRate").toString().isEmpty()) {
                        // The value can carry a fraction, and splitting on the dot keeps only the
                        // whole part: "1.0" becomes "1" and "0.0" becomes "0".
                        rateSetting = data.get("enRate").toString().split("\\.")[0];
                        Log.e("ddsd", data.get("enRate").toString());
                        // Rows already shown take the setting's rating bar.
                        listView.invalidateViews();

                    }

                }


            }
        });
    }

    private void loadData() {
        progressHud.show();
        String[] route = {"travel", "getTourGuides"};
        App.getAPI().reqURL(route, false, new ApiHandler() {
            @Override
            public void onFailure(String response) {
                progressHud.dismiss();

            }

            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                // The user may have left while it ran.
                if (!isAdded()) return;
                if (data.get("status").equals("success")) {


                    // An empty result is recognised by guides printing as "0.0", meaning the
                    // server sent a number instead of a list; that case shows the empty-state view
                    // and sets no adapter.
                    if (data.get("guides").toString().equals("0.0")) {

                        IconDrawable icon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_accounts)
                                .colorRes(android.R.color.darker_gray);

                        progressLayout.showEmpty(icon, getString(R.string.empty), getString(R.string.no_guides_available));
                    } else {
                        // Otherwise guides is cast to a list of maps, and each map needs id, rate,
                        // photo and the name key from Global.getTitleKey for the adapter.
                        List<Map<String, Object>> guides = (ArrayList<Map<String, Object>>) data.get("guides");

                        GuidesAdapter adapter = new GuidesAdapter(
                                getContext(), guides);


                        listView.setAdapter(adapter);
                    }
                }


            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.fragment_list, container, false);

        this.listView = (ListView) view.findViewById(R.id.list);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, final long id) {


                // With rating off, a tap only prints a line and the screen stays as it is.
                if (rateSetting.equals("0")) {
                    System.out.println("Rating Disable");
                } else {


                    // The tapped row's whole map is handed to GuideDetails.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = (Map<String, Object>) parent.getItemAtPosition(position);


                    showFragment(GuideDetails.newInstance(data), "guide");
                }
            }
        });


        this.progressLayout = (ProgressLayout) view.findViewById(R.id.progress);

        // The two requests run concurrently, and rows may be built before rateSetting arrives; its
        // answer redraws the rows, so their rating bars follow it.
        loadData();
        getGuiderRateSetting();
        return view;
    }


    @Override
    public void onStart() {

        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }


    /**
     * Binds each guide map to a row with a name, a rating bar and a photo, reusing row views
     * through a ViewHolder kept in each view's tag.
     */
    private class GuidesAdapter extends ArrayAdapter<Map<String, Object>> {

        private List<Map<String, Object>> mValues;
        private Context context;
        private ImageLoader imageLoader;


        private GuidesAdapter(Context context, List<Map<String, Object>> items) {
            super(context, R.layout.travel_guide_row, items);
            this.context = context;
            this.mValues = items;
            this.imageLoader = new ImageLoader(this.getContext());
        }


        @Override
        public int getCount() {
            return mValues.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return mValues.get(position);
        }

        /**
         * Stable ids let the list keep each item's identity across redraws such as
         * invalidateViews, and the ids come from getItemId.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            Map<String, Object> item = mValues.get(position);
            // The id text must parse as an integer: "12" gives 12, while "12.0" throws
            // NumberFormatException.
            return Integer.parseInt(item.get("id").toString());
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // Only a fresh row is inflated and has its child views looked up; a recycled row takes
            // the holder from its tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.travel_guide_row, parent,
                        false);


                holder = new ViewHolder();
                holder.titleView = (TextView) rowView.findViewById(R.id.title);
                holder.ratingView = (AppCompatRatingBar) rowView.findViewById(R.id.rating);
                holder.imageView = (ImageView) rowView.findViewById(R.id.image);
                // The bold typeface is set once per inflated row, because recycled rows keep it.
                holder.titleView.setTypeface(App.TypefaceBold(context));


                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            Map<String, Object> item = getItem(position);

            // Visibility is set on every bind, so recycled rows follow the current rateSetting.
            holder.ratingView.setVisibility(rateSetting.equals("0") ? View.GONE : View.VISIBLE);
            // rate is parsed as a float, so "3.5" fills three and a half stars; it is set even
            // when the bar is hidden.
            holder.ratingView.setRating(Float.parseFloat(item.get("rate").toString()));
            // The name is read under the key returned by Global.getTitleKey("name") rather than a
            // fixed key.
            holder.titleView.setText(item.get(Global.getTitleKey("name")).toString());


            // The photo URL and the row's image view go to this adapter's ImageLoader, which is
            // shared by every row.
            this.imageLoader.DisplayImage(item.get("photo").toString(), holder.imageView);


            return rowView;
        }

        private class ViewHolder {

            private TextView titleView;
            private ImageView imageView;
            private AppCompatRatingBar ratingView;
        }


    }
}
