/*
 * Shows one tour guide: a header row with photo, rating and name, then the guide's rating
 * comments, followed by a row that opens GuideEvaluation. The guide map arrives in the arguments
 * as a HashMap copy. onCreateView builds the header and calls loadData. loadData shows the rate
 * row at once, then replaces the list with the comments from travel/tourGuidesRating plus the rate
 * row at the end. CommentsAdapter tells the rate row from comments by its "title" key.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRatingBar;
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
import com.miravex.infocamp.utils.Global;
import com.miravex.infocamp.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideDetails extends FragmentBase {

    /**
     * Guide record from the arguments; its id, photo, rate and name are each read with toString,
     * so all of them must be present.
     */
    private HashMap<String, Object> guide;
    /**
     * Kept as a field so loadData and its callback can set adapters on it.
     */
    private ListView listView;

    private void loadData() {

        progressHud.show();
        // Before the request the list holds only the rate row, so the user can rate the guide even
        // if the load fails.
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> rate = new HashMap<>();
        // The id "0" marks this row for the click listener, and its "title" key marks it for the
        // adapter.
        rate.put("id", "0");
        rate.put("title", getString(R.string.rate_this_guide));
        list.add(rate);
        CommentsAdapter adapter = new CommentsAdapter(getContext(), list);
        listView.setAdapter(adapter);

        String[] url_segments = {"travel", "tourGuidesRating", guide.get("id").toString()};
        App.getAPI().reqURL(
                url_segments,
                false,
                new ApiHandler() {
                    @Override
                    public void onFailure(String error) {
                        progressHud.dismiss();
                    }

                    @Override
                    public void onFinish(Map<String, Object> data) {
                        progressHud.dismiss();
                        // The user may have left while it ran.
                        if (!isAdded()) return;

                        // The type check runs before the cast, so a missing or non-list "comments"
                        // value keeps the rate-only list.
                        if (data.get("status").equals("success") && data.get("comments") instanceof List) {
                            ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) data.get("comments");
                            Map<String, Object> rate = new HashMap<>();
                            rate.put("id", "0");
                            rate.put("title", getString(R.string.rate_this_guide));
                            // The rate row is appended after the comments, so it is always the
                            // last item.
                            list.add(rate);
                            // A new adapter replaces the previous one instead of updating it.
                            CommentsAdapter adapter = new CommentsAdapter(getContext(), list);
                            listView.setAdapter(adapter);
                        }
                    }
                }
        );
    }

    public static GuideDetails newInstance(Map<String, Object> guide) {
        // Copied into a HashMap so it can be stored in the bundle as Serializable
        HashMap guideConfigValues = new HashMap<String, Object>();
        guideConfigValues.putAll(guide);

        GuideDetails myFragment = new GuideDetails();

        Bundle args = new Bundle();
        args.putSerializable("guide", guideConfigValues);
        // The title argument is the guide's name, read under the key Global.getTitleKey returns.
        args.putString("title", guide.get(Global.getTitleKey("name")).toString());
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The guide stays null if the bundle has no "guide" entry.
            if (getArguments().containsKey("guide"))
                guide = (HashMap) getArguments().getSerializable("guide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_list, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions include the header view, whose item is not a Map. An item opens
                // GuideEvaluation for this guide only when its id is "0", as the rate row's is.
                if (adapterView.getItemAtPosition(position) instanceof Map && ((Map) adapterView.getItemAtPosition(position)).get("id").toString().equalsIgnoreCase("0"))
                    showFragment(GuideEvaluation.newInstance(guide.get("id").toString()), "guide");
            }
        });
        // Inflated without a parent because the ListView adds it itself; it shows the photo, the
        // rate parsed as a float, and the name in bold.
        LinearLayout headerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.travel_guide_row, null);
        new ImageLoader(getContext()).DisplayImage(guide.get("photo").toString(), ((ImageView) headerView.findViewById(R.id.image)));
        ((AppCompatRatingBar) headerView.findViewById(R.id.rating)).setRating(Float.parseFloat(guide.get("rate").toString()));
        ((TextView) headerView.findViewById(R.id.title)).setText(guide.get(Global.getTitleKey("name")).toString());
        ((TextView) headerView.findViewById(R.id.title)).setTypeface(App.TypefaceBold(getContext()));
        // Added before loadData sets the first adapter.
        listView.addHeaderView(headerView);
        loadData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen under the class's simple name each time the fragment starts.
        App.gaSendScreenName(getClass().getSimpleName());
    }

    /**
     * Wraps the given list without copying, and getCount and getItem read it directly. getItemId
     * parses each item's "id" as an int, so every item needs a numeric id.
     */
    private class CommentsAdapter extends ArrayAdapter<Map<String, Object>> {
        private Context                    context;
        private List<Map<String, Object>>  mValues;

        private CommentsAdapter(Context context, List<Map<String, Object>> values) {
            super(context, R.layout.travel_guide_comment_row, values);
            this.context = context;
            this.mValues = values;
        }

        @Override
        public int getCount() {
            return this.mValues.size();
        }

        @Override
        public Map<String, Object> getItem(int i) {
            return this.mValues.get(i);
        }

        @Override
        public long getItemId(int i) {
            return Integer.parseInt(this.mValues.get(i).get("id").toString());
        }

        /**
         * Reuses a recycled row and its ViewHolder from the tag, inflating the row and caching its
         * views only when none is passed in.
         */
        @Override
        public @NonNull View getView(int i, @Nullable View view, @NonNull ViewGroup parent) {
            ViewHolder holder;
            View row = view;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.travel_guide_comment_row, parent, false);

                holder = new ViewHolder();
                holder.commentView = (TextView) row.findViewById(R.id.comment);
                holder.ratingView = (AppCompatRatingBar) row.findViewById(R.id.rating);
                holder.commentView.setTypeface(App.TypefaceLight(this.context));

                row.setTag(holder);

            } else {
                holder = (ViewHolder) row.getTag();
            }

            Map<String, Object> item = this.getItem(i);
            // An item with a "title" is the rate row. Comment items show their "comment" text and
            // a rating parsed from "rate".
            if(item.containsKey("title")) {
                holder.commentView.setText(item.get("title").toString());
                // The centering and the hidden rating set here are reset in the else branch, so a
                // recycled row does not keep them.
                holder.commentView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.ratingView.setVisibility(View.GONE);
            } else {
                holder.commentView.setText(item.get("comment").toString());
                holder.commentView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                holder.ratingView.setVisibility(View.VISIBLE);
                holder.ratingView.setRating(Float.parseFloat(item.get("rate").toString()));
            }

            return row;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Caches a row's two views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private TextView commentView;
            private AppCompatRatingBar ratingView;
        }
    }
}
