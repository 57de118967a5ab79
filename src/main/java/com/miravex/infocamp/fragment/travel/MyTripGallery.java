/*
 * Fetches one trip's photo file names from trips/tripPhotos and shows them as a two-column grid of
 * thumbnails, opening a full-screen swipeable viewer when one is tapped. onCreate takes tripId
 * from the shared data map and initializes Fresco, and onCreateView sets up the grid and progress
 * layout before calling loadData. The response handler turns each file name into two URLs kept in
 * parallel lists: a 500x500 thumbnail that the adapter loads with Glide, and a full-size file URL
 * that the tap handler gives to the viewer. Index i in both lists always refers to the same file,
 * which is what lets a grid position open the matching full image.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.malinskiy.materialicons.IconDrawable;
import com.malinskiy.materialicons.Iconify;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.vlonjatg.progressactivity.ProgressLayout;

import java.util.ArrayList;
import java.util.Map;

public class MyTripGallery extends FragmentBase {

    private RecyclerView recyclerView;
    /**
     * Full-size URLs and thumbnail URLs are filled together in onFinish, one entry each per file
     * name, so they always have equal length and matching order.
     */
    private ArrayList<String> originalPhotoUrls;
    private ArrayList<String> thumbPhotoUrls;

    private ProgressLayout progressLayout;
    /**
     * Passed as the action of the error state's try-again button.
     */
    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private String tripId = null;

    public MyTripGallery() {
    }

    public static MyTripGallery newInstance(Map<String, Object> data, String title) {
        MyTripGallery fragment = new MyTripGallery();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        setData(data);
        return fragment;
    }

    /**
     * Switches to the loading state first; each callback later replaces it with the content, empty
     * or error state.
     */
    private void loadData() {
        progressLayout.showLoading();
        App.getAPI().reqURL(new String[]{"trips", "tripPhotos", tripId}, false, new ApiHandler() {
            @Override
            public void onFailure(String errorMsg) {
                // The response can arrive after the fragment is detached, and getContext and
                // getString need an attached fragment, so the handler stops early.
                if (!isAdded()) return;
                IconDrawable iconDrawable = new IconDrawable(getContext(), Iconify.IconValue.zmdi_alert_circle).colorRes(
                        android.R.color.darker_gray);
                progressLayout.showError(iconDrawable, getString(R.string.error), getString(R.string.something_went_wrong), getString(R.string.try_again),
                        errorClickListener);
            }

            @Override
            public void onFinish(Map<String, Object> response) {
                // progressHud is dismissed before the attach check, so it is hidden even when the
                // rest is skipped.
                progressHud.dismiss();
                if (!isAdded()) return;
                System.out.println("responnse: " + response.get("photos"));
                // A missing "photos" key and an empty list both give the empty state.
                ArrayList<String> data = (ArrayList<String>) response.get("photos");
                originalPhotoUrls = new ArrayList<>();
                thumbPhotoUrls = new ArrayList<>();

                // For example, ["a.jpg", "b.jpg"] gives two originals and two thumbnails, with
                // index 0 of both built from "a.jpg".
                if (data != null && !data.isEmpty()) {
                    for (String fileName : data) {
                        originalPhotoUrls.add(App.getAPI().buildURL(new String[]{"files", "getFile", fileName}));
                        thumbPhotoUrls.add(Global.getFileUrl(fileName, "500x500"));
                    }
                    progressLayout.showContent();
                } else {
                    IconDrawable iconDrawable = new IconDrawable(getContext(), Iconify.IconValue.zmdi_image).colorRes(
                            android.R.color.darker_gray);
                    progressLayout.showEmpty(iconDrawable, getString(R.string.empty), getString(R.string.no_pictures_uploaded));
                }

                // A new adapter is set in both branches; in the empty case its lists are empty, so
                // the grid shows no cells.
                MyTripGalleryAdapter adapter = new MyTripGalleryAdapter(getContext(), originalPhotoUrls, thumbPhotoUrls);
                recyclerView.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getData().get("tripId") != null) tripId = getData().get("tripId").toString();
        // The viewer opened on tap draws images with Fresco, so Fresco is initialized here before
        // any tap can happen; the thumbnails themselves go through Glide.
        Fresco.initialize(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.photos_grid_view, container, false);

        // Two columns per row.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_photos);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);

        progressLayout = view.findViewById(R.id.progress);

        // Called only after recyclerView and progressLayout are assigned, because the callbacks
        // use both.
        loadData();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(this.getClass().getSimpleName());
    }

    /**
     * Binds thumbnail URLs to grid cells; each cell's holder opens the full-size viewer on tap.
     */
    private class MyTripGalleryAdapter extends RecyclerView.Adapter<MyTripGalleryAdapter.MyViewHolder> {
        private Context mContext;
        private ArrayList<String> originalValues;
        private ArrayList<String> thumbValues;

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView imageView;

            MyViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.iv_photo);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the item is being removed or before
                // layout, so the tap is ignored then.
                int position = this.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // The viewer reads the fragment's originalPhotoUrls (the same list the adapter
                    // got as originalValues) and starts at the tapped index, with a progress bar
                    // while each full image loads.
                    GenericDraweeHierarchyBuilder draweeHierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(getResources()).setProgressBarImage(
                            new ProgressBarDrawable());
                    (new ImageViewer.Builder<>(mContext, originalPhotoUrls)).setStartPosition(position)
                            .setCustomDraweeHierarchyBuilder(draweeHierarchyBuilder).show();
                }
            }
        }

        public MyTripGalleryAdapter(Context mContext, ArrayList<String> originalValues, ArrayList<String> thumbValues) {
            this.mContext = mContext;
            this.originalValues = originalValues;
            this.thumbValues = thumbValues;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_photo_layout, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Counts from the thumbnail list; a null list gives zero cells.
            int counter = 0;
            if (thumbValues != null) counter = thumbValues.size();
            return counter;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            String photoUrl = thumbValues.get(position);

            // Shows the placeholder drawable until Glide has loaded the thumbnail.
            Glide.with(mContext).load(photoUrl).apply(new RequestOptions().placeholder(R.drawable.placeholder)).into(holder.imageView);
        }
    }
}
