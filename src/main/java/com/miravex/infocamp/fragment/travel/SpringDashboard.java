/*
 * Shows a dashboard with a news slider, a grid of items loaded from the back end, and four social
 * media icons. onCreateView inflates the layout, starts the news request that fills the slider,
 * and wires each icon to open its account. It also registers a layout listener, because cell sizes
 * depend on the grid's measured height. On the first layout pass, that listener sizes the cells
 * and requests the grid items, whose clicks swap in a fragment from Global.getFragment. The same
 * pass requests the social accounts, which are stored in four string fields shared with the icon
 * click handlers.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.Webview;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;
import com.smarteist.autoimageslider.DefaultSliderView;
import com.smarteist.autoimageslider.IndicatorAnimations;
import com.smarteist.autoimageslider.SliderLayout;
import com.smarteist.autoimageslider.SliderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dashboard with a news slider, a grid whose items are loaded from the back end
 * once the layout is measured, and social media links.
 * <p>
 * extends {@link FragmentBase}.
 */
public class SpringDashboard extends FragmentBase {
    private ArrayList<Map<String, Object>> gridItems;
    /**
     * Holds the last news list received; each entry must carry "image" and "full" keys, whose
     * string forms the slider views use.
     */
    private ArrayList<Map<String, Object>> sliderNews;
    private GridView gridView;
    /**
     * Social account names or ids, null until the social request answers; each non-empty value
     * makes its icon visible and is appended to the link that icon opens.
     */
    String instagram,snapchat,youtube,facebook;
    /**
     * Found in onCreateView before setSliderViews runs, so the news callback can add views to it.
     */
    SliderLayout sliderLayout;


    /* to set the slider view
     */
    private void setSliderViews() {

        // Key parts identifying the news request, passed to App.getAPI().reqURL.
        String[] urlKey = {"general","getNews"};




        App.getAPI().reqURL(urlKey, true, new ApiHandler() {

            // A failed news request is ignored, so the slider keeps whatever views it already had.
            @Override
            public void onFailure(String error) {

            }

            @Override

            public void onFinish(Map<String, Object> result) {
                // The user may have left while it ran.
                if (getView() == null) return;

                System.out.println("hhh "+result.get("status"));
                if (result!=null){
                    // Only a "success" status with a non-empty "news" list gets past these checks;
                    // any other answer leaves the slider unchanged.
                    if (!result.get("status").equals("success")) return;
                    Log.e("HHH","2");
                    if (!(result.get("news") instanceof ArrayList)) return;
                    ArrayList<Map<String, Object>> newsItems;
                    if (!result.get("status").equals("success") || !(result.get("news") instanceof List) || ((List) result.get("news")).isEmpty())
                        return;
                    newsItems = (ArrayList<Map<String, Object>>) result.get("news");
                    sliderNews = (ArrayList<Map<String, Object>>) result.get("news");


                    // Builds one slider view per news entry, in list order; the loop variable is
                    // final so each click listener keeps its own entry.
                    for (final   Map<String, Object> news :sliderNews) {
                        SliderView sliderView = new DefaultSliderView(getActivity());

                        sliderView.setImageUrl(news.get("image").toString());
                        sliderView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                        sliderView.setOnSliderClickListener(new SliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(SliderView sliderView) {
                                // A tap opens Webview with the entry's "full" value under the
                                // "html" extra.
                                Intent intent = new Intent(getActivity(), Webview.class);
                                intent.putExtra("html",    news.get("full").toString());
                                getActivity().startActivity(intent);
                            }
                        });
                        // Views are appended to whatever the slider already holds.
                        sliderLayout.addSliderView(sliderView);
                    }

                }



            }
        });


    }


    public void loadSocialMedia() {



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.spring_dashboard, container, false);
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The grid's height is not known yet here, and the cell height depends on it, so grid and
        // social loading wait for the first layout pass in MyGlobalListenerClass.
        vto.addOnGlobalLayoutListener(new MyGlobalListenerClass());

        Log.e("hhH","gg");


        sliderLayout=(SliderLayout) rootView.findViewById(R.id.imageSlider);

        // The slider uses the fill indicator animation and advances every 3 seconds.
        sliderLayout.setIndicatorAnimation(IndicatorAnimations.FILL);
        sliderLayout.setScrollTimeInSec(3);
        // Only starts the request; slides appear when it answers, after this method has returned.
        setSliderViews();
         ImageView snap=(ImageView)rootView.findViewById(R.id.snapchat);
         ImageView youT=(ImageView)rootView.findViewById(R.id.youtube);
         ImageView faceB=(ImageView)rootView.findViewById(R.id.facebook);
         ImageView insta=(ImageView)rootView.findViewById(R.id.instagram);
         // These checks only make icons visible, never hide them; while the fields are still null,
         // as before the social request has answered, nothing changes.
         if(this.snapchat!=null && !this.snapchat.isEmpty())snap.setVisibility(View.VISIBLE);
        if(this.youtube!=null && !this.youtube.isEmpty())youT.setVisibility(View.VISIBLE);
        if(this.facebook!=null && !this.facebook.isEmpty())faceB.setVisibility(View.VISIBLE);
        if(this.instagram!=null && !this.instagram.isEmpty())insta.setVisibility(View.VISIBLE);

        faceB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;

                try {

                     // Facebook opens only as a web link; if no activity can take it, the
                     // exception is logged and nothing opens.
                     intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + SpringDashboard.this.facebook));

                    startActivity(intent);

                } catch (Exception e) {

                    Log.e("FB","Can not open facebook");
                }
            }
        });
        youT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // The youtube scheme is tried first; if startActivity throws because no
                    // activity handles it, the channel web URL is opened instead, outside any try
                    // block.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("youtube://profile/" + SpringDashboard.this.youtube));
                    startActivity(intent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + SpringDashboard.this.youtube)));
                }
            }
        });
        insta.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent;
                try {
                     // Same pattern as YouTube: the app scheme first, then the web profile if
                     // starting the first intent throws.
                     intent = new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=" + SpringDashboard.this.instagram));
                   startActivity(intent);
                } catch (Exception e) {
                     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + SpringDashboard.this.instagram)));
                }
            }
        });
        snap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent ;
try {

       // Snapchat opens only through its web link; a failure is just logged.
       intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.snapchat.com/add/" + SpringDashboard.this.snapchat));
    startActivity(intent);
} catch (Exception e) {
    Log.e("SNAP","Can not open snapchat");
                }
            }
        });

        return rootView;
    }

    /**
     * Replaces whatever is in fragment_container without adding the transaction to the back stack;
     * commit applies it asynchronously.
     */
    public void openFragment(Fragment fragment) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    /**
     * Once the layout is measured, loads the grid items from the back end and fills the grid,
     * then loads the social media links.
     */
    class MyGlobalListenerClass implements ViewTreeObserver.OnGlobalLayoutListener {


        /**
         * Runs once the view is laid out; it shows the progress dialog, sizes grid cells, then
         * starts the grid and social requests.
         */
        @Override
        public void onGlobalLayout() {
            // The progress dialog is dismissed when the grid request fails or answers, whatever
            // the answer holds.
            progressHud.show();

            // getView() is available here because the layout pass happens after onCreateView has
            // returned the view.
            GridView gridView = (GridView) getView().findViewById(R.id.mainGrid);
            // The listener removes itself at once, so this work runs only on the first pass;
            // filling the grid triggers more layout passes that would otherwise repeat the
            // requests. The API 16 method name replaces the older one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            else
                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            int numberOfRows = 3;
            // Splits the grid height into three rows. Example: height 900 px and spacing 15 px
            // give (900 - 3 * 15) / 3 = 285 px per cell.
            final int cellHeight = (gridView.getHeight() - (numberOfRows * gridView.getHorizontalSpacing())) / numberOfRows;
            String version = "";

            try {
                // The app's version code becomes the third key part; if the package lookup throws,
                // the trace is printed and the initial value is sent.
                version = String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String[] urlKey = {"app", "getDashboardItems", version};

            App.getAPI().reqURL(urlKey, false, new ApiHandler() {
                @Override
                public void onFailure(String error) {
                    // The dialog shown above is closed here and on success, so it never stays
                    // after either outcome.
                    progressHud.dismiss();

                }

                @Override
                @SuppressWarnings("unchecked")
                public void onFinish(Map<String, Object> result) {
                    // Dismissed before the view check, so the dialog also closes when the user has
                    // already left.
                    progressHud.dismiss();
                    // The user may have left while it ran.
                    if (getView() == null) return;
                    if (result==null) return;
                    // Only a "success" status with a non-empty "grid" list fills the grid; any
                    // other answer leaves it empty.
                    if (!result.get("status").equals("success")) return;

                    if (!(result.get("grid") instanceof ArrayList)) return;
                    ArrayList<Map<String, Object>> gridItems;
                    if (!result.get("status").equals("success") || !(result.get("grid") instanceof List) || ((List) result.get("grid")).isEmpty())
                        return;
                    gridItems = (ArrayList<Map<String, Object>>) result.get("grid");
                    // A final reference lets the click listener read the same list the adapter
                    // shows.
                    final ArrayList<Map<String, Object>> finalGridItems = gridItems;
                    // cellHeight is the value measured before the request, captured by this
                    // callback.
                    GridAdapter gridAdapter = new GridAdapter(getActivity(), gridItems, cellHeight);
                    GridView gridView = (GridView) getView().findViewById(R.id.mainGrid);
                    gridView.setAdapter(gridAdapter);

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            // The position indexes the same list given to the adapter, so the
                            // clicked cell's map decides the fragment.
                            Fragment fragment = Global.getFragment(finalGridItems.get(position));

                            openFragment(fragment);
                        }
                    });
                }
            });


            loadSocialMedia();
            // The social request starts in the same pass, alongside the grid request, and does not
            // touch the progress dialog.
            String[] key = {"general", "getSocial"};
        App.getAPI().reqURL(key, false, new ApiHandler() {
            @Override
            public void onFailure(String error) {

            }
@Override
            public void onFinish(Map<String, Object> result) {

            if (result==null) return;
            // Only a "success" status with a non-empty "social" list updates the accounts.
            if (!result.get("status").equals("success")) return;
            if (!(result.get("social") instanceof ArrayList)) return;
            ArrayList<Map<String, Object>> socialArr;

             if (!(result.get("status").equals("success")) || !(result.get("social") instanceof List) || ((List) result.get("social")).isEmpty())
                  return;
                    socialArr = (ArrayList<Map<String, Object>>) result.get("social");
                    // Only the first entry is read, and each of the four keys must be present in
                    // it.
                    instagram=socialArr.get(0).get("instagram").toString();
                    snapchat=socialArr.get(0).get("snapchat").toString();
                    youtube=socialArr.get(0).get("youtube").toString();
                    facebook=socialArr.get(0).get("facebook").toString();


                     // The visibility set in onCreateView used the values from before this
                     // request, so it is applied again once they arrive, unless the view is gone.
                     if (getView() == null) return;
                     ImageView snap=(ImageView)getView().findViewById(R.id.snapchat);
                    ImageView youT=(ImageView)getView().findViewById(R.id.youtube);
                    ImageView faceB=(ImageView)getView().findViewById(R.id.facebook);
                    ImageView insta=(ImageView)getView().findViewById(R.id.instagram);
                    if(SpringDashboard.this.snapchat!=null && !SpringDashboard.this.snapchat.isEmpty())snap.setVisibility(View.VISIBLE);
                    if(SpringDashboard.this.youtube!=null && !SpringDashboard.this.youtube.isEmpty())youT.setVisibility(View.VISIBLE);
                    if(SpringDashboard.this.facebook!=null && !SpringDashboard.this.facebook.isEmpty())faceB.setVisibility(View.VISIBLE);
                    if(SpringDashboard.this.instagram!=null && !SpringDashboard.this.instagram.isEmpty())insta.setVisibility(View.VISIBLE);
                }
            });

        }



    }

    /**
     * adapter class for the grid in the view, its map items are loaded in {@link MyGlobalListenerClass#onGlobalLayout()}.
     */
    private class GridAdapter extends BaseAdapter {
        /**
         * The grid's item maps, each read for a title key and an "icon_class" value.
         */
        private final List<Map<String, Object>> items;
        private final Context mContext;
        /**
         * Fixed pixel height given to every cell, computed from the grid height in onGlobalLayout.
         */
        private final int cellHeight;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Map<String, Object> getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, so click handlers must identify items by position.
            return 0;
        }

        public GridAdapter(Context context, List<Map<String, Object>> items, int cellHeight) {
            this.mContext = context;
            this.items = items;
            this.cellHeight = cellHeight;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Recycled views are reused; a view inflated with a null parent has no layout params,
            // so they are set here before height is written below.
            if (convertView == null) {
                LayoutInflater gridInflater = LayoutInflater.from(mContext);
                view = gridInflater.inflate(R.layout.linearlayout_item, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Applied on every bind, so recycled cells also get the measured height.
            view.getLayoutParams().height = cellHeight;
            ImageView imageView = (ImageView) view.findViewById(R.id.item_icon);

            TextView textView = (TextView) view.findViewById(R.id.item_name);
            Map<String, Object> currentGridItem = getItem(position);

            System.out.println("HHHH" + currentGridItem);
            // The title field name comes from Global.getTitleKey, given "m_title".
            textView.setText(currentGridItem.get(Global.getTitleKey("m_title")).toString());

            String iconName = currentGridItem.get("icon_class").toString();
            // Maps a CSS icon class to an enum constant name. Example: "fa-map-marker" becomes
            // "faw-map-marker", then "faw_map_marker".
            iconName = iconName.replace("fa-", "faw-").replace("-", "_");
            Log.e("fff", iconName);
            IconicsDrawable iconsDrawable;
            try {
                // FontAwesome.Icon.valueOf throws IllegalArgumentException for a name with no
                // constant.
                iconsDrawable = new IconicsDrawable(getActivity().getApplicationContext()).icon(FontAwesome.Icon.valueOf(iconName)).color(Color.parseColor("#68697a"));
            } catch (IllegalArgumentException e) {

                // Unknown icon names fall back to the square outline, without the grey colour used
                // above.
                iconsDrawable = new IconicsDrawable(getActivity().getApplicationContext()).icon(FontAwesome.Icon.faw_square_o);
            }
            imageView.setImageDrawable(iconsDrawable);

            return view;
        }


    }
}
