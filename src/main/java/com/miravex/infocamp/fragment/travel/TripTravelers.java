/*
 * Lists the travelers of one trip, fetched by trip id, with a search box that filters the list as
 * the user types. onCreate reads tripId from the arguments and starts loadData; on success an
 * adapter is built and attached to the list view from onCreateView. Tapping a row opens an action
 * sheet, and choosing an action stores the traveler's formatted mobile in two shared fields that
 * call and openWhatsApp then read. When call lacks CALL_PHONE it asks for it, and
 * onRequestPermissionsResult runs call again once it is granted.
 */
package com.miravex.infocamp.fragment.travel;

import android.Manifest;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.malinskiy.materialicons.IconDrawable;
import com.malinskiy.materialicons.Iconify;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TripTravelers extends FragmentBase{


    /**
     * Request code that onRequestPermissionsResult matches to the phone-call prompt.
     */
    private static final int PERMISSIONS_REQUEST_PHONE_CALL = 100;
    private static String[] PERMISSIONS_PHONECALL = {
            Manifest.permission.CALL_PHONE
    };
    private ListView listView;
    /**
     * Stays null until loadData succeeds; the search listener checks for that.
     */
    private TripTravelersAdapter adapter;
    private ArrayList<Map<String, Object>> travelers;
    /**
     * Becomes the third path segment of the travelers request; it stays null when the arguments
     * have no "tripId".
     */
    private String tripId = null;
    /**
     * Set on each action-sheet choice. Because it persists, the number picked before a permission
     * prompt is still the one dialed after the grant.
     */
    private String mobileWithPlusCharacter;
    private String mobileWithoutPlusCharacter;


    /**
     * On API 23 and above without CALL_PHONE, it asks for the permission and returns; the call is
     * then placed from onRequestPermissionsResult. Below API 23 the permission is settled at
     * install, so it dials at once.
     */
    private void call() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {

                //Asking request Permissions
                requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_PHONE_CALL);

                return;
            }
        }


        // ACTION_CALL dials at once instead of opening the dialer, which is why CALL_PHONE is
        // needed.
        Intent intent = new Intent(Intent.ACTION_CALL);

        intent.setData(Uri.parse("tel:" + mobileWithPlusCharacter));

        startActivity(intent);
    }

    private void loadData(){


        progressHud.show();

        // The trip id selects whose travelers the server returns.
        String[] params = {"trips", "tripTravelers", tripId};
        App.getAPI().reqURL(params, false, new ApiHandler() {
            @Override
            public void onFailure(String message) {
                progressHud.dismiss();
                // getActivity is null once the fragment is detached, so the alert is skipped then.
                if (!isAdded()) return;
                Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
            }

            @Override
            public void onFinish(Map<String, Object> result) {

                progressHud.dismiss();
                if (!isAdded()) return;
                if (result.get("status").equals("success")) {

                    travelers = (ArrayList<Map<String, Object>>) result.get("trip_travelers");

                    // Each successful load builds a new adapter with its own filtered copy of the
                    // list.
                    adapter = new TripTravelersAdapter((getContext()), travelers);
                    listView.setAdapter(adapter);

                }

            }
        });

    }

    /**
     * The trip id is stored as a Serializable and cast back to String in onCreate; the title goes
     * under "title".
     */
    public static TripTravelers newInstance(String tripId, String title) {
        TripTravelers fragment = new TripTravelers();
        Bundle args = new Bundle();
        args.putSerializable("tripId", tripId);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    private void openWhatsApp() {


            try {
                Intent ToWhatsapp = new Intent(Intent.ACTION_MAIN);
                ToWhatsapp.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                // Replaces the ACTION_MAIN set in the constructor, so the intent goes out as
                // ACTION_SEND.
                ToWhatsapp.setAction(Intent.ACTION_SEND);
                ToWhatsapp.setType("text/plain");
                String text = "";

                ToWhatsapp.putExtra(Intent.EXTRA_TEXT, text);
                ToWhatsapp.putExtra("jid", mobileWithoutPlusCharacter + "@s.whatsapp.net");


                ToWhatsapp.setPackage("com.whatsapp");

                startActivity(ToWhatsapp);

            } catch (Exception e) {
                Toast.makeText(getActivity(), "Error/n" + e.toString(), Toast.LENGTH_SHORT).show();
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null && getArguments().containsKey("tripId")) {
            tripId = (String) getArguments().getSerializable("tripId");
        }


        // Without this, onCreateOptionsMenu would not run and the search box would not appear.
        setHasOptionsMenu(true);
        loadData();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears items added by the host, so only the search action appears.
        menu.clear();

        inflater.inflate(R.menu.search, menu);
        menu.findItem(R.id.action_search).setIcon(new IconDrawable(getContext(), Iconify.IconValue.zmdi_search).colorRes(R.color.white).actionBarSize());


        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Uses the host activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit handling to SearchView's default.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                System.out.println("newText: " + newText);
                // Filters as the user types; adapter is null until loadData succeeds, and until
                // then there is nothing to filter.
                if (adapter != null) adapter.myFilter(newText);

                return false;
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item comes from the adapter's filtered list, so the position matches the row
                // the user tapped.
                final Map<String, Object> traveler = (Map<String, Object>) parent.getItemAtPosition(position);


                ActionSheet.createBuilder(getContext(), getActivity()
                        .getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.cancel))
                        .setOtherButtonTitles(getString(R.string.call), getString(R.string.whatsapp))
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {

                                // The number is formatted from the tapped traveler's country code
                                // and mobile1 before either action runs.
                                mobileWithPlusCharacter = Global.beautifyMobile(traveler.get("country_code"), traveler.get("mobile1"));

                                // Removes every "+", leaving the digits that the WhatsApp jid
                                // needs.
                                mobileWithoutPlusCharacter = mobileWithPlusCharacter.replace("+","");

                                // Index 0 is the first button, "call"; any other index is the
                                // WhatsApp button.
                                if (index == 0) {
                                    call();
                                } else {
                                    openWhatsApp();

                                }
                            }

                        }).show();


            }

        });


        return rootView;
    }


    /**
     * A grant calls call again, which now passes the permission check and dials the number saved
     * before the prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was cancelled, which counts as denied.
        if (requestCode == PERMISSIONS_REQUEST_PHONE_CALL) {
            // Request for phone call permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission has been granted, continue as usual
                call();
            } else {
                // permission is denied
                Toast.makeText(getContext(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }
        }

    }


    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }


    /**
     * Keeps the full list in mValues and the visible subset in array. getCount and getItem read
     * array, so the ListView shows only the filtered rows.
     */
    private class TripTravelersAdapter extends ArrayAdapter<Map<String, Object>> {

        private Context context;
        private List<Map<String, Object>> mValues;
        private ArrayList<Map<String, Object>> array;

        private TripTravelersAdapter(Context context, List<Map<String, Object>> values) {
            super(context, R.layout.trip_row, values);
            this.context = context;
            this.mValues = values;
            // A separate copy, so clearing it during filtering leaves mValues whole.
            this.array = new ArrayList<>();
            array.addAll(values);

        }

        public int getCount() {
            if (array == null)
                return 0;
            return array.size();
        }

        public Map<String, Object> getItem(int position) {
            return array.get(position);
        }

        /**
         * Positions move as the filter changes, so row ids are not stable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;

            ViewHolder holder;

            // A recycled row reuses its holder, so the lookups and typeface setup run once per row
            // view.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.trip_row, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) rowView.findViewById(R.id.title);
                holder.infoView = (TextView) rowView.findViewById(R.id.info);

                holder.titleView.setTypeface(App.TypefaceBold(context));
                holder.infoView.setTypeface(App.TypefaceLight(context));

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }


            Map<String, Object> row = getItem(position);

            // The name key is localized through getTitleKey, the same key the filter searches.
            holder.titleView.setText(row.get(Global.getTitleKey("name")).toString());
            Object mobile = row.get("mobile1");
            Object country_code = row.get("country_code");
            holder.infoView.setText(Global.beautifyMobile(country_code, mobile));

            return rowView;
        }

        /**
         * Matches case-insensitively as a substring of the name or of mobile1. An empty query
         * restores every traveler; for example, "12" keeps each traveler whose mobile1 contains
         * "12".
         */
        public void myFilter(String query) {

            query = query.toLowerCase();
            array.clear();

            if (query.length() == 0) {
                array.addAll(mValues);

            } else {
                System.out.println("traveler: " + array);
                for (Map<String, Object> elem : mValues) {

                    if (elem.get(Global.getTitleKey("name")).toString().toLowerCase().contains(query) || elem.get("mobile1").toString().toLowerCase().contains(query)) {

                        array.add(elem);
                    }
                }
            }


            // Tells the ListView to redraw from the new contents of array.
            notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView titleView;
            private TextView infoView;
        }

    }

}
