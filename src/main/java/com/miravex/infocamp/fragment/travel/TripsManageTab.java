/*
 * The trips the user manages (trips/getManagedTrips), as two pages under tabs like MyTripsTab:
 * upcoming trips first, archived trips second. Each page is a ManagedTrips list, which shows the
 * rows as MyTrips does but opens TripManage for the tapped trip. onCreateView looks up the pager
 * and tabs and creates the adapter before it calls loadData, because the callback uses all three.
 */
package com.miravex.infocamp.fragment.travel;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TripsManageTab extends FragmentBase {
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private TabLayout tabLayout;

    public TripsManageTab() {
    }

    /**
     * Makes every tab label bold and white; it has an effect only after setupWithViewPager has
     * created the tabs.
     */
    private void changeTabsFont() {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        for (int j = 0; j < vg.getChildCount(); j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            for (int i = 0; i < vgTab.getChildCount(); i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(App.TypefaceBold(getContext()));
                    ((TextView) tabViewChild).setTextColor(Color.parseColor("#ffffff"));
                }
            }
        }
    }

    private void loadData() {
        progressHud.show();
        App.getAPI().reqURL(new String[]{"trips", "getManagedTrips"}, false, new ApiHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                if (!isAdded()) return;
                if (data.get("status").equals("success")) {
                    // The pages keep this fragment's title, which the dashboard item gave it.
                    String title = getArguments() != null && getArguments().getString("title") != null
                            ? getArguments().getString("title") : getString(R.string.my_trips);
                    // The order of these calls sets the tab order: upcoming at 0, archived at 1.
                    adapter.addFragment(ManagedTrips.newInstance((ArrayList<Map<String, Object>>) data.get("upcoming_trips"), title), getString(R.string.upcoming_trips));
                    adapter.addFragment(ManagedTrips.newInstance((ArrayList<Map<String, Object>>) data.get("archived_trips"), title), getString(R.string.archived_trips));
                    viewPager.setAdapter(adapter);
                    tabLayout.setupWithViewPager(viewPager);
                    changeTabsFont();
                }
            }

            @Override
            public void onFailure(String error) {
                progressHud.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_tabs, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.pager);
        // The pages are nested in this fragment through the child fragment manager.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        loadData();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }

    /**
     * One page of managed trips: the MyTrips list (title and departure per row) whose rows open
     * TripManage, under the title it was given instead of "my trips".
     */
    public static class ManagedTrips extends MyTrips {

        public ManagedTrips() {
        }

        public static ManagedTrips newInstance(ArrayList<Map<String, Object>> trips, String title) {
            ManagedTrips fragment = new ManagedTrips();
            Bundle args = new Bundle();
            args.putSerializable("trips", trips);
            args.putString("title", title);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            ((ListView) view.findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    App.gaSendClick("Show Trip Manage");
                    Map<String, Object> trip = (Map<String, Object>) parent.getItemAtPosition(position);
                    showFragment(TripManage.newInstance(trip, trip.get("title").toString()), "trips_manage");
                }
            });
            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            getActivity().setTitle(App.getFontStringBold(getArguments().getString("title"), getActivity()));
        }
    }

    /**
     * Two parallel lists: index i of the fragments matches index i of the titles.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
