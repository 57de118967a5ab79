/*
 * Lists the ratings travelers left for one trip, each row showing the rater's name, the comment
 * text and a star rating. onCreate takes the trip id from the arguments, onCreateView finds the
 * list and progress views and starts loadData, and the answer either fills a CommentsAdapter,
 * shows an empty state or shows an error view. The adapter reuses row views through a ViewHolder
 * stored in each row's tag.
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
import android.widget.ArrayAdapter;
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
import com.vlonjatg.progressactivity.ProgressLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TripRatings extends FragmentBase {

    private ListView listView;
    private String tripId;
    private ProgressLayout progressLayout;

    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Requests the ratings for tripId and keeps the loading view up until a callback replaces it.
     */
    private void loadData() {
        progressLayout.showLoading();

        String[] params = {"trips", "getTripRatings", tripId};

        App.getAPI().reqURL(params, false, new ApiHandler() {
            @Override
            public void onFailure(String throwable) {
                // The answer can arrive after the fragment is detached, when getContext and
                // getString no longer work, so the callback stops there.
                if (!isAdded()) return;
                IconDrawable icon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_alert_circle).colorRes(android.R.color.holo_red_light);
                progressLayout.showError(icon, getString(R.string.error), getString(R.string.something_went_wrong), getString(R.string.try_again), errorClickListener);
            }

            @Override
            public void onFinish(Map<String, Object> result) {
                if (!isAdded()) return;
                // A non-"success" status shows the same error view as a failed request.
                if (result.get("status").equals("success")) {

                    // The instanceof test turns away both a missing and a non-list value, so those
                    // cases and an empty list all show the empty state instead of an error.
                    if (result.get("comments") instanceof List && !((List<?>) result.get("comments")).isEmpty()) {

                        ArrayList<Map<String, Object>> comments = (ArrayList<Map<String, Object>>) result.get("comments");
                        CommentsAdapter adapter = new CommentsAdapter(getContext(), comments);
                        listView.setAdapter(adapter);
                        progressLayout.showContent();

                    } else {
                        String message = getString(R.string.no_ratings_available);

                        IconDrawable icon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_comment_text).colorRes(android.R.color.darker_gray);
                        progressLayout.showEmpty(icon, getString(R.string.empty), message);
                    }
                } else {
                    onFailure(result.get("status").toString());
                }
            }
        });
    }

    public static TripRatings newInstance(String tripId, String title) {
        TripRatings fragment = new TripRatings();
        Bundle args = new Bundle();
        args.putString("tripId", tripId);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public TripRatings() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "tripId" argument the field stays null and that null goes into the request
        // path.
        if (getArguments() != null) {
            if (getArguments().containsKey("tripId"))
                this.tripId = getArguments().getString("tripId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        progressLayout = (ProgressLayout) rootView.findViewById(R.id.progress);

        loadData();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // GA send screen name
        App.gaSendScreenName(getClass().getSimpleName());
    }

    /**
     * Backs the list with the given comment maps; mValues is the same list handed to the
     * superclass, and getCount and getItem read it directly.
     */
    private class CommentsAdapter extends ArrayAdapter<Map<String, Object>> {

        private Context context;
        private List<Map<String, Object>> mValues;

        private CommentsAdapter(Context context, List<Map<String, Object>> items) {
            super(context, R.layout.trip_comment_row, items);
            this.context = context;
            mValues = items;
        }

        @Override
        public int getCount() {
            return mValues.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return mValues.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each row's id is its comment's "id" parsed as an int, which hasStableIds relies on;
            // a non-numeric id throws here.
            return Integer.parseInt(mValues.get(position).get("id").toString());
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            ViewHolder viewHolder;

            // A new row is inflated only when there is no recycled view; typefaces are set once
            // here, since recycled rows keep them.
            if (convertView == null) {
                final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.trip_comment_row, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.commenterView = (TextView) convertView.findViewById(R.id.commenter);
                viewHolder.commentView = (TextView) convertView.findViewById(R.id.comment);
                viewHolder.ratingView = (AppCompatRatingBar) convertView.findViewById(R.id.rating);

                viewHolder.commenterView.setTypeface(App.TypefaceLight(context));
                viewHolder.commentView.setTypeface(App.TypefaceLight(context));

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> comment = getItem(position);
            // The name is read under the key from Global.getTitleKey("name"), the same lookup the
            // trip form uses for country names.
            viewHolder.commenterView.setText(comment.get(Global.getTitleKey("name")).toString());
            viewHolder.commentView.setText(comment.get("comment").toString());
            // The rate text is parsed as a float, so "3.5" shows three and a half stars; a missing
            // or non-numeric rate throws.
            viewHolder.ratingView.setRating(Float.parseFloat(comment.get("rate").toString()));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private class ViewHolder {
            private TextView commenterView, commentView;
            private AppCompatRatingBar ratingView;
        }
    }
}
