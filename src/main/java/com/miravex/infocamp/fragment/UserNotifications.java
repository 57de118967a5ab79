/*
 * Lists the signed-in user's notifications from the server and opens one when it is tapped. If
 * onCreateView finds no logged-in user, it shows a register prompt instead. That prompt starts
 * country selection for a login result, and a successful result runs loadData. loadData moves the
 * ProgressLayout from loading to content, empty or error. On content it also sets the app's badge
 * count and has the activity rebuild its options menu. Tapping a row marks an unseen one as seen,
 * then either shows its message in an alert or opens the fragment the row maps to.
 */
package com.miravex.infocamp.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import com.malinskiy.materialicons.IconDrawable;
import com.malinskiy.materialicons.Iconify;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;
import com.vlonjatg.progressactivity.ProgressLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserNotifications extends FragmentBase {

    private LinearLayout rootView;
    /**
     * Bound in onCreateView and used by loadData's callbacks, so loadData must not run before
     * onCreateView has set these views.
     */
    private ProgressLayout progressLayout;
    private ListView listView;

    /**
     * Handler for the register prompt's button; a RESULT_OK answer to Global.REQUEST_LOGIN comes
     * back through onActivityResult, which then loads the list.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App.gaSendClick("Register");
            startFragmentForResult(SelectCountry.newInstance(), Global.REQUEST_LOGIN);
        }
    };

    private void loadData() {
        // Read here, while the fragment is attached, and used later in onFinish to set the badge
        // count.
        App app = (App) getActivity().getApplication();
        progressLayout.showLoading();
        String[] url = {"notifications", "getNotifications"};

        App.getAPI().reqURL(url, false, new ApiHandler() {
            @Override
            public void onFailure(String msg) {
                // An answer that comes after the user has left the screen has nowhere to go.
                if (!isAdded()) return;
                IconDrawable errorDrawable = new IconDrawable(getContext(), Iconify.IconValue.zmdi_alert_circle).colorRes(android.R.color.holo_red_light);
                progressLayout.showError(errorDrawable, getString(R.string.error), getString(R.string.something_went_wrong), getString(R.string.try_again), errorClickListener);
            }

            @Override
            public void onFinish(Map<String, Object> json) {
                if (!isAdded()) return;
                // Any status but "success" shows the error view, as a failed call does.
                if ("success".equals(json.get("status"))) {
                    // A missing, non-list or empty "notifications" value is treated the same as
                    // having none, so the empty state is shown instead of a failure.
                    ArrayList<Map<String, Object>> notifications = (json.get("notifications") instanceof List) ? (ArrayList<Map<String, Object>>) json.get("notifications") : null;
                    if (notifications != null && !notifications.isEmpty()) {
                        NotificationsAdapter adapter = new NotificationsAdapter(getContext(), notifications);
                        listView.setAdapter(adapter);

                        // notifications_count is read only when the list is non-empty;
                        // invalidateOptionsMenu makes the activity build its options menu again
                        // after the count changes.
                        app.setBadgeCount(json.get("notifications_count").toString());
                        getActivity().invalidateOptionsMenu();

                        progressLayout.showContent();
                    } else {
                        String msg = getString(R.string.you_dont_have_any_notifications_yet);
                        IconDrawable emptyDrawable = new IconDrawable(getContext(), Iconify.IconValue.zmdi_notifications_none).colorRes(android.R.color.darker_gray);
                        progressLayout.showEmpty(emptyDrawable, getString(R.string.empty), msg);
                    }
                } else {
                    // Sends a non-success status through the same error view as a failed request;
                    // the errors value is turned into text, and onFailure does not use it.
                    onFailure(String.valueOf(json.get("errors")));
                }
            }
        });
    }

    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only after a successful login started from the register prompt; other request
        // codes or a cancelled login leave the prompt in place.
        if (requestCode == Global.REQUEST_LOGIN && resultCode == RESULT_OK) {
            loadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each item is the raw map from the server reply, as handed to the adapter in
                // loadData.
                Map<String, Object> row = (Map<String, Object>) parent.getItemAtPosition(position);
                System.out.println("user notification row: " + row);
                App.gaSendClick("Show Notification");
                // Only a seen value of exactly "no" is reported as seen; any other value is taken
                // as already seen.
                if (row.get("seen").toString().equals("no")) {
                    Global.markAsSeen(row.get("id").toString());
                }
                // Rows that name this screen and carry a message are shown in place as an alert
                // with an empty title. Every other row, including one for this screen without a
                // message, opens as the fragment Global.getFragment builds from the row.
                if(row.get("m_viewController").toString().equals("UserNotificationsViewController") && (row.get("msg") != null)) {
                    Global.alert("", row.get("msg").toString(), getActivity());
                }
                else {
                    showFragment(Global.getFragment(row), "notifications");
                }
            }
        });

        progressLayout = (ProgressLayout) rootView.findViewById(R.id.progress);

        // Login state is checked each time the view is created, so the same screen shows either
        // the register prompt or the list.
        if (!Global.getUser().isLogin()) {
            IconDrawable registerIcon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_account_add).colorRes(android.R.color.darker_gray);
            progressLayout.showError(registerIcon, getString(R.string.registeration_required), getString(R.string.please_register_to_show_this_page), getString(R.string.register), registerClickListener);
        } else {
            loadData();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(this.getClass().getSimpleName());
    }

    /**
     * Adapter over the server rows; it keeps its own reference to the list, so getCount and
     * getItem read exactly what loadData passed in.
     */
    private class NotificationsAdapter extends ArrayAdapter<Map<String, Object>> {
        private Context context;
        private List<Map<String, Object>> mValues;

        private NotificationsAdapter(Context context, List<Map<String, Object>> items) {
            // The layout id given to the superclass is not used for display, since getView
            // inflates notification_row itself.
            super(context, R.layout.request_row, items);
            this.context = context;
            this.mValues = items;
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
        public boolean hasStableIds() {
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when there is none to recycle; the holder caches its
            // child views and fonts, so recycled rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.notification_row, parent, false);

                holder = new ViewHolder();
                holder.msgLabel = (TextView) convertView.findViewById(R.id.msgLabel);
                holder.msgLabel.setTypeface(App.TypefaceLight(context));
                holder.dateLabel = (TextView) convertView.findViewById(R.id.dateLabel);
                holder.dateLabel.setTypeface(App.TypefaceBold(context));
                holder.endBorder = convertView.findViewById(R.id.endBorder);
                holder.startBorder = convertView.findViewById(R.id.startBorder);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> row = getItem(position);
            assert row != null;
            holder.msgLabel.setText(row.get("msg").toString());
            holder.dateLabel.setText(Global.getDateFromTimeStamp(row.get("created_at").toString()));

            // Unseen rows (seen is "no") get a pale background with orange borders; any other
            // value gets white with grey borders. Both branches set all three colours, because a
            // recycled view may still carry the other state's colours.
            if (row.get("seen").toString().equals("no")) {
                convertView.setBackgroundColor(Color.parseColor("#fff9e8"));
                holder.endBorder.setBackgroundColor(Color.parseColor("#ff8000"));
                holder.startBorder.setBackgroundColor(Color.parseColor("#ff8000"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.endBorder.setBackgroundColor(Color.parseColor("#808080"));
                holder.startBorder.setBackgroundColor(Color.parseColor("#808080"));
            }

            return convertView;
        }

        /**
         * Child views of one row, stored as that row view's tag.
         */
        private class ViewHolder {
            private TextView msgLabel;
            private TextView dateLabel;
            private View endBorder;
            private View startBorder;
        }
    }
}
