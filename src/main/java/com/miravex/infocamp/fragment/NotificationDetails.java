/*
 * Lists who received one notification, in a section for recipients who read it and a section for
 * those it was delivered to but who have not read it. onCreate takes the notification id from the
 * arguments. onCreateView builds the list and calls loadData, which asks the
 * notifications/getNotificationDetails endpoint for that id. The "yes" and "no" arrays in the
 * reply each get a NotificationDetailsAdapter, added in that order as sections of
 * sectionedAdapter, whose header rows come from getHeaderView. The sectioned adapter is attached
 * to the list only after both sections are added.
 */
package com.miravex.infocamp.fragment;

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
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;
import com.miravex.infocamp.utils.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 **********************************
 * NOTIFICATION DETAILS FRAGMENT. *
 **********************************
 *
 * This fragment is responsible for showing notification status.
 *
 */
public class NotificationDetails extends FragmentBase {
    private ListView listView;
    private String id = null;
    private LinearLayout rootView, sectionView;

    // Create a sectionedAdapter for listing status of this notification.
    final SectionedAdapter sectionedAdapter = new SectionedAdapter() {
        @Override
        protected View getHeaderView(String caption, int section, View convertView, ViewGroup parent) {
            // sectionView is a field shared by all header calls; it holds only the view being
            // built for the current call.
            sectionView = (LinearLayout) convertView;

            if (convertView == null) {
                sectionView = (LinearLayout) getLayoutInflater().inflate(R.layout.section_header, null);
            }

            TextView title = sectionView.findViewById(R.id.sectionTitle);
            title.setTypeface(App.TypefaceBold(getContext()));
            title.setText(caption);

            return sectionView;
        }
    };

    // This method loads the notification details from the server.
    private void loadData() {
        // The HUD is dismissed in both the failure and the finish callbacks, so it is taken down
        // whichever way the request ends.
        progressHud.show();

        String[] parts = new String[]{"notifications", "getNotificationDetails", this.id};

        App.getAPI().reqURL(parts, false, new ApiHandler() {
            @Override
            public void onFailure(String message) {
                progressHud.dismiss();
            }

            @Override
            public void onFinish(Map<String, Object> jsonResult) {
                progressHud.dismiss();
                // An answer that comes after the user has left the screen has nowhere to go.
                if (!isAdded()) return;

                // The list is filled only for a "success" status with a map under
                // notification_details. Any other reply just hides the HUD and leaves the list
                // empty.
                if (jsonResult.get("status").equals("success") && jsonResult.get("notification_details") instanceof Map) {
                    Map<String, Object> jsonData = (Map<String, Object>) jsonResult.get("notification_details");

                    // Retrieve data from received json result array.
                    ArrayList<Map<String, Object>> yesArray = (ArrayList<Map<String, Object>>) jsonData.get("yes");
                    ArrayList<Map<String, Object>> noArray = (ArrayList<Map<String, Object>>) jsonData.get("no");

                    // Section order follows call order: read_by, from the "yes" list, comes first,
                    // then delivered_but_not_read, from the "no" list.
                    sectionedAdapter.addSection(getString(R.string.read_by),
                            new NotificationDetailsAdapter(getContext(), yesArray));

                    sectionedAdapter.addSection(getString(R.string.delivered_but_not_read),
                            new NotificationDetailsAdapter(getContext(), noArray));

                    listView.setAdapter(sectionedAdapter);
                }
            }
        });
    }

    public static NotificationDetails newInstance(String id, String title) {
        NotificationDetails fragment = new NotificationDetails();
        Bundle args = new Bundle();

        // "id" is read in onCreate; "title" is picked up by FragmentBase.onStart for the activity
        // title.
        args.putString("id", id);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("id"))
            this.id = getArguments().getString("id");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_list, container, false);

        listView = rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Data loads each time the view is created, after listView exists, because the callback
        // sets the adapter on it.
        this.loadData();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }

    /**
     * ==========================
     * INTERNAL ADAPTER WILL DO
     * THE LISTING OF THE ROWS
     * OF EACH SECTION.
     * ==========================
     */
    private class NotificationDetailsAdapter extends ArrayAdapter<Map<String, Object>> {
        private Context context;
        /**
         * This is the same list handed to ArrayAdapter; getCount and getItem read it directly.
         */
        private List<Map<String, Object>> mValues;

        private NotificationDetailsAdapter(Context context, List<Map<String, Object>> values) {
            super(context, R.layout.notification_detail_row, values);

            this.context = context;
            this.mValues = values;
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
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView;
            ViewHolder viewHolder;

            // Rows follow the view-holder pattern. A new row is inflated and its three labels are
            // looked up and given fonts once. The holder stored as the tag is then reused whenever
            // the list passes back a recycled row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                assert inflater != null;
                rowView = inflater.inflate(R.layout.notification_detail_row, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.nameLabel = (TextView) rowView.findViewById(R.id.nameLabel);
                viewHolder.mobileLabel = (TextView) rowView.findViewById(R.id.mobileLabel);
                viewHolder.dateLabel = (TextView) rowView.findViewById(R.id.dateLabel);

                viewHolder.nameLabel.setTypeface(App.TypefaceBold(context));
                viewHolder.mobileLabel.setTypeface(App.TypefaceLight(context));
                viewHolder.dateLabel.setTypeface(App.TypefaceBold(context));

                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }

            Map<String, Object> jsonObject = getItem(position);
            assert jsonObject != null;

            // The key for the name is chosen through Global.getTitleKey rather than read as a
            // fixed "name" key.
            viewHolder.nameLabel.setText(jsonObject.get(Global.getTitleKey("name")).toString());

            Object countryCode = jsonObject.get("country");
            System.out.println("country: " + countryCode);

            Object mobile = jsonObject.get("mobile1");

            // The country value and mobile1 are passed together to Global.beautifyMobile, which
            // builds the displayed number.
            viewHolder.mobileLabel.setText(Global.beautifyMobile(countryCode, mobile));

            // A missing seen_at shows "-"; otherwise the timestamp is formatted by
            // Global.getDateFromTimeStamp.
            if (jsonObject.get("seen_at") != null)
                viewHolder.dateLabel.setText(Global.getDateFromTimeStamp(jsonObject.get("seen_at").toString()));
            else
                viewHolder.dateLabel.setText("-");

            return rowView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private class ViewHolder {
            private TextView nameLabel, mobileLabel, dateLabel;
        }
    }
}
