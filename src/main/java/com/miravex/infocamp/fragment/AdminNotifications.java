/*
 * A trip's notifications for its manager. The top sends a new one to the trip's travelers: one
 * of the given types (evaluation, photos, general; TripManage passes all three) and a message,
 * posted to notifications/sendTripNotification/<tid>. Below, the list of those sent
 * (notifications/getTripNotifications/<tid>: id, type, msg, created_at in seconds), reloaded after
 * each send; a tap opens NotificationDetails, who has and has not seen it.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdminNotifications extends FragmentBase {
    /**
     * The trip whose notifications are sent and listed. It is read from the arguments in onCreate
     * and ends both request paths, so both calls name the same trip.
     */
    private String tripId;
    /**
     * Notification type keys in the order the spinner shows them. The spinner position indexes
     * this list directly, so the label list built in onCreateView must keep the same order.
     */
    private ArrayList<String> types;
    private ListView listView;
    private Spinner typeView;
    private EditText msgView;

    /**
     * Fragments are re-created through this empty constructor, so their state comes from the
     * arguments that newInstance sets.
     */
    public AdminNotifications() {
    }

    /**
     * Packs tripId, title and types into the arguments. onCreate reads tripId and types back. The
     * title stays under "title", the key that MainActivity and ShowFragment pass titles under.
     */
    public static AdminNotifications newInstance(String tripId, String title, ArrayList<String> types) {
        AdminNotifications fragment = new AdminNotifications();
        Bundle args = new Bundle();
        args.putString("tripId", tripId);
        args.putString("title", title);
        args.putStringArrayList("types", types);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The label of a notification type; a type it does not know shows as it is.
     */
    private String typeLabel(Object type) {
        // Worked cases: "photos" gives the pictures string, an unknown "sms" shows as "sms", and a
        // missing type (null) shows as "null".
        if ("evaluation".equals(type)) return getString(R.string.trip_evaluation);
        if ("photos".equals(type)) return getString(R.string.pictures);
        if ("general".equals(type)) return getString(R.string.general_notification);
        return String.valueOf(type);
    }

    /**
     * Fetches the sent notifications and swaps in a new SentAdapter. A failed request or an answer
     * of another shape only hides the progress, so the list already shown stays.
     */
    private void loadData() {
        progressHud.show();
        App.getAPI().reqURL(new String[]{"notifications", "getTripNotifications", tripId}, false, new ApiHandler() {
            @Override
            public void onFailure(String error) {
                progressHud.dismiss();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                // The instanceof check keeps a missing or non-list "notifications" from reaching
                // the cast.
                if (data.get("status").equals("success") && data.get("notifications") instanceof List) {
                    listView.setAdapter(new SentAdapter(getContext(), (List<Map<String, Object>>) data.get("notifications")));
                }
            }
        });
    }

    private void send() {
        // Trimming means a message of only spaces counts as empty and is refused before any
        // request is made.
        String msg = msgView.getText().toString().trim();
        if (msg.isEmpty()) {
            Global.alert(R.string.error, R.string.write_a_message, getActivity());
            return;
        }
        App.gaSendClick("Send Trip Notification");
        RequestParams params = new RequestParams();
        // The selected spinner position picks the type key, not the label. This works because
        // labels and types share the same index.
        params.add("type", types.get(typeView.getSelectedItemPosition()));
        params.add("msg", msg);
        progressHud.show();
        App.getAPI().reqURL(new String[]{"notifications", "sendTripNotification", tripId}, params, false, new ApiHandler() {
            @Override
            public void onFailure(String error) {
                progressHud.dismiss();
                Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
            }

            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                if (data.get("status").equals("success")) {
                    // The field is cleared only on success, so a failed send keeps the text for
                    // another try. The reload then shows the new notification in the list.
                    msgView.setText("");
                    loadData();
                } else {
                    Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, tripId and types stay null.
        if (getArguments() != null) {
            tripId = getArguments().getString("tripId");
            types = getArguments().getStringArrayList("types");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_notifications, container, false);

        ArrayList<String> labels = new ArrayList<>();
        // One label per type key, in the same order, so a spinner position maps back to types.
        for (String type : types) labels.add(typeLabel(type));
        typeView = (Spinner) view.findViewById(R.id.notification_type);
        ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeView.setAdapter(typesAdapter);

        msgView = (EditText) view.findViewById(R.id.notification_msg);
        Button sendButton = (Button) view.findViewById(R.id.send_notification);
        sendButton.setTypeface(App.TypefaceBold(getContext()));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                App.gaSendClick("Show Notification Details");
                Map<String, Object> row = (Map<String, Object>) parent.getItemAtPosition(position);
                // Opens the details of the tapped notification by its id, titled with its type's
                // label.
                showFragment(NotificationDetails.newInstance(row.get("id").toString(), typeLabel(row.get("type"))), "admin_notifications");
            }
        });

        // The list is fetched again each time the view is built.
        loadData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }

    /**
     * A sent notification per row: its type and message, and when it was sent.
     */
    private class SentAdapter extends ArrayAdapter<Map<String, Object>> {

        private SentAdapter(Context context, List<Map<String, Object>> items) {
            super(context, R.layout.notification_row, items);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Rows are inflated and given their faces only when new. A recycled row keeps its
            // faces and only has its texts replaced.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_row, parent, false);
                ((TextView) convertView.findViewById(R.id.msgLabel)).setTypeface(App.TypefaceLight(getContext()));
                ((TextView) convertView.findViewById(R.id.dateLabel)).setTypeface(App.TypefaceBold(getContext()));
            }
            Map<String, Object> row = getItem(position);
            // A missing or empty message leaves the type label alone. A "general" row with msg
            // "Bus leaves" reads as the general label followed by ": Bus leaves".
            String msg = row.get("msg") != null ? row.get("msg").toString() : "";
            ((TextView) convertView.findViewById(R.id.msgLabel)).setText(typeLabel(row.get("type")) + (msg.isEmpty() ? "" : ": " + msg));
            ((TextView) convertView.findViewById(R.id.dateLabel)).setText(Global.getDateFromTimeStamp(row.get("created_at").toString()));
            return convertView;
        }
    }
}
