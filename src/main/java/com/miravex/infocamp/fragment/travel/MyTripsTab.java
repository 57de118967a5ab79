/*
 * Fetches the traveler's trips from the API and shows them as two pages under tabs: upcoming trips
 * first, archived trips second. onCreateView looks up the pager and tabs and creates the adapter
 * before it calls loadData, because the request callback uses all three. In the callback, both
 * pages are added before the adapter is attached. The tabs are built from the pager before their
 * labels are restyled, since the tab text views only exist after setupWithViewPager.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyTripsTab extends FragmentBase {
    /**
     * The same value is passed unchanged to both MyTrips pages.
     */
    private String title = "Spring";
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private TabLayout tabLayout;
    private ArrayList<Map<String,Object>> upcoming_trips;
    private ArrayList<Map<String,Object>> archived_trips;


    /**
     * Walks the TabLayout's first child, the strip that holds the tabs, then each tab's children,
     * and makes every TextView bold and white. It has an effect only after setupWithViewPager has
     * created the tabs.
     */
    private void changeTabsFont() {

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(App.TypefaceBold(getContext()));
                    ((TextView) tabViewChild).setTextColor(Color.parseColor("#ffffff"));
                }
            }
        }
    }


    private void loadData(){
        // The progress HUD is shown here and dismissed in both onFinish and onFailure, so
        // it closes whether the request succeeds or fails.
        progressHud.show();
        String[] path = {
                "trips", "getTravelerTrips"
        };
        App.getAPI().reqURL(path, false, new ApiHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFinish(Map<String, Object> data) {
                progressHud.dismiss();
                if (!isAdded()) return;
                // When the status is anything other than "success", no pages are added and the
                // pager is never given its adapter.
                if (data.get("status").equals("success")){

                    upcoming_trips = (ArrayList<Map<String,Object>>) data.get("upcoming_trips");
                    archived_trips = (ArrayList<Map<String,Object>>) data.get("archived_trips");

                    // The order of these calls sets the tab order: upcoming trips are at position
                    // 0 and archived trips at position 1.
                    adapter.addFragment(MyTrips.newInstance(upcoming_trips,title),getString(R.string.upcoming_trips));
                    adapter.addFragment(MyTrips.newInstance(archived_trips,title),getString(R.string.archived_trips));

                    viewPager.setAdapter(adapter);
                    tabLayout.setupWithViewPager(viewPager);
                    changeTabsFont();

                }

            }

            @Override
            public void onFailure(String error) {
                progressHud.dismiss();
                if (!isAdded()) return;
                Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
            }
        });



    }



    public MyTripsTab() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout v = (LinearLayout) inflater.inflate(
                R.layout.fragment_tabs, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.pager);
        // Uses the child fragment manager, so the two pages are nested inside this fragment.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);


        // Must stay after the three assignments above, because the callback dereferences
        // viewPager, adapter and tabLayout.
        loadData();
        return v;
    }


    /**
     * Keeps two parallel lists in which index i of the fragment list matches index i of the title
     * list, so getItem and getPageTitle agree for every position.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }






        /**
         * Appends to both lists together, which keeps them the same length and aligned.
         */
        public void addFragment(Fragment fragment, String title) {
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
