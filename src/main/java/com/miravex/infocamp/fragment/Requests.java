/*
 * Shows the signed-in user's requests or receipts, chosen by the "type" value in the fragment's
 * data, and opens a detail screen for the tapped row. onCreateView wires up the list, then either
 * calls loadData or, for a guest, shows a registration prompt that starts SelectCountry for a
 * login result; onActivityResult reloads after a successful login. loadData calls the endpoint for
 * the current mode and switches the ProgressLayout to content, an empty state or an error.
 * RequestsAdapter builds each row from the server's map: the receipt number and payment date, or a
 * request title made from a string resource and the trip title found in the request's JSON
 * details.
 */
package com.miravex.infocamp.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Requests extends FragmentBase {

    /**
     * Either "receipts" or "requests". isReceipts() rewrites any other value to "requests", and
     * the adapter is given this value, so the rows and the endpoint use the same mode.
     */
    private String type = "requests";
    private LinearLayout rootView;
    private ListView listView;
    private ProgressLayout progressLayout;

    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Starts SelectCountry expecting a REQUEST_LOGIN result, which onActivityResult handles.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App.gaSendClick("Register");

            startFragmentForResult(SelectCountry.newInstance(), Global.REQUEST_LOGIN);
        }
    };

    /**
     * The comparison ignores case, so "Receipts" counts. Any other value is rewritten to
     * "requests" on each call, e.g. "orders" becomes "requests" before the first load.
     */
    private boolean isReceipts() {
        if (this.type.equalsIgnoreCase("receipts")) {
            return true;
        } else {
            this.type = "requests";
            return false;
        }
    }

    private void loadData() {
        progressLayout.showLoading();

        String[] requests = {"requests", "getRequests"};
        String[] receipts = {"orders", "getReceipts"};
        // Receipts mode reads orders/getReceipts; every other mode reads requests/getRequests.
        String[] request = (isReceipts() ? receipts : requests);

        App.getAPI().reqURL(request, false, new ApiHandler() {

            @Override
            public void onFailure(@NonNull String error) {
                IconDrawable icon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_alert_circle).colorRes(
                        android.R.color.holo_red_light);
                // A failed call replaces the list with an error view whose button is bound to
                // errorClickListener.
                progressLayout.showError(icon, getString(R.string.error), getString(R.string.something_went_wrong), getString(R.string.try_again), errorClickListener);
            }

            @Override
            public void onFinish(@NonNull Map<String, Object> data) {
                // A "success" status shows the list or the empty state; any other answer shows the
                // error view, as a failed call does.
                if ("success".equals(data.get("status"))) {
                    ArrayList rows = null;

                    if (isReceipts()){
                        // The list key follows the mode; a missing key or a value that isn't a
                        // List leaves rows null, which leads to the empty state below.
                        if(data.get("receipts") instanceof List) {
                            rows = (ArrayList) data.get("receipts");
                        }
                    }else{
                        if(data.get("requests") instanceof List) {
                            rows = (ArrayList) data.get("requests");
                        }
                    }

                    if(rows!=null){
                        // The adapter gets the fragment's type so each row reads the fields of the
                        // same mode the endpoint used.
                        listView.setAdapter(new RequestsAdapter(getContext(), type, rows));
                        progressLayout.showContent();
                    }else{
                        IconDrawable icon;
                        // Starts with the receipts wording and icon, then swaps both for requests
                        // mode.
                        String empty = getString(R.string.no_receipts_available);
                        icon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_receipt).colorRes(android.R.color.darker_gray);

                        if(!isReceipts()){
                            empty = getString(R.string.no_requests_available);
                            icon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_file_plus).colorRes(android.R.color.darker_gray);

                        }

                        progressLayout.showEmpty(icon, getString(R.string.empty), empty);
                    }
                } else {
                    onFailure(String.valueOf(data.get("errors")));
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only when the registration flow started by registerClickListener reports
        // RESULT_OK.
        if(requestCode == Global.REQUEST_LOGIN && resultCode == RESULT_OK){
            loadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the fragment's data map; without a "type" entry the field keeps "requests".
        if(getData().get("type")!=null)
            type = getData().get("type").toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_list, container, false);

        //ListView
        listView = (ListView) rootView.findViewById(R.id.list);
        // Each row is a server map. A receipt opens details by its "id" under "receiptId", a
        // request by its "tid" under "requestId", and RequestsDetails picks its endpoint by which
        // key it receives.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Map<String, Object> row = (Map<String, Object>) parent.getItemAtPosition(position);

                if(isReceipts()){
                    App.gaSendClick("Show Receipt");
                    Map<String, Object> params = new HashMap<>();
                    params.put("receiptId", row.get("id").toString());
                    showFragment(RequestsDetails.newInstance(params), "requests");
                }else{
                    App.gaSendClick("Show Request");
                    Map<String, Object> params = new HashMap<>();
                    params.put("requestId", row.get("tid").toString());
                    showFragment(RequestsDetails.newInstance(params), "requests");
                }
            }
        });

        progressLayout = (ProgressLayout) rootView.findViewById(R.id.progress);

        // A guest sees a registration prompt instead of a load, so no list request is sent before
        // login.
        if(!Global.getUser().logged_in){
            IconDrawable icon = new IconDrawable(getContext(), Iconify.IconValue.zmdi_account_add).colorRes(android.R.color.darker_gray);
            progressLayout.showError(icon, getString(R.string.registeration_required), getString(R.string.please_register_to_show_this_page), getString(R.string.register), registerClickListener);
        }else{
            loadData();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        App.gaSendScreenName(getClass().getSimpleName());
    }

    /**
     * Row adapter backed directly by the list it is given; its own copy of type decides which
     * fields each row reads.
     */
    private class RequestsAdapter extends ArrayAdapter<Map<String,Object>> {

        private Context context;
        private List<Map<String,Object>> mValues;
        private String type;

        private RequestsAdapter(Context context, String type, List<Map<String,Object>> objects) {
            super(context, R.layout.request_row, objects);
            this.context = context;
            this.mValues = objects;
            this.type = type;
        }

        @Override
        public int getCount() {
            return mValues.size();
        }

        @Override
        public Map<String,Object> getItem(int position) {
            return mValues.get(position);
        }

        private class ViewHolder {
            private TextView titleView;
            private TextView infoView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            View row = convertView;
            ViewHolder holder;

            // Rows are recycled. A new row is inflated once, gets its fonts, and keeps its
            // TextViews in a ViewHolder tag; a reused row only has its text replaced.
            if (row == null) {

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.request_row, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.title);
                holder.infoView = (TextView) row.findViewById(R.id.info);

                holder.titleView.setTypeface(App.TypefaceBold(context));
                holder.infoView.setTypeface(App.TypefaceLight(context));

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            Map<String,Object> data = getItem(position);

            if(type.equalsIgnoreCase("receipts")){

                // The receipt number is appended directly after the label string.
                holder.titleView.setText(getString(R.string.receipt_no).concat(data.get("receiptNo").toString()));
                // Server times are in seconds. rTime is a long, so rTime*1000 is computed in long
                // arithmetic, e.g. 1500000000 becomes 1500000000000 ms.
                long rTime = Integer.parseInt(data.get("paymentDate").toString());
                holder.infoView.setText(Global.formatDate(new Date(rTime*1000), "dd MMM yyyy"));
            } else if (type.equalsIgnoreCase("requests")){
                // rsource names a string resource. getIdentifier returns 0 when no resource has
                // that name, and the generic trip-request title is used instead.
                String rType = data.get("rsource").toString();

                int titleId = getResources().getIdentifier(rType, "string", getActivity().getPackageName());

                if(titleId == 0){
                    titleId = R.string.app_trip_request;
                }

                try {
                    // rdetails holds JSON text. When it contains a trip object the title becomes
                    // "<source title> - <trip title>"; if parsing or the lookup throws, the catch
                    // keeps the bare source title and logs the raw text.
                    JSONObject details = new JSONObject(data.get("rdetails").toString());

                    JSONObject trip = details.getJSONObject("trip");

                    holder.titleView.setText(getString(titleId).concat(" - "+trip.get("title").toString()));
                } catch (Throwable t) {
                    holder.titleView.setText(getString(titleId));
                    Log.e("My App", "Could not parse malformed JSON: \"" + data.get("rdetails").toString() + "\"");
                }

                long rTime = Integer.parseInt(data.get("rtime").toString());
                holder.infoView.setText(Global.formatDate(new Date(rTime*1000), "dd MMM yyyy"));
            }

            // Return the completed view to render on screen
            return row;
        }
    }

}
