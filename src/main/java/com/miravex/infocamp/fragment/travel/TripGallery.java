/*
 * A trip's photos for its manager: MyTripGallery's grid for the trip, shown as a child, and an
 * upload. The upload button asks the system for an image (ACTION_GET_CONTENT); UploadAsyncTask
 * posts the picked one as the multipart part "image" to trips/uploadPhoto/<tid>, built with Apache
 * httpmime, inside a MyHttpEntity whose listener (UploadProgressListener) hands each
 * written percent to publishProgress(int). The percent
 * shows under the grid while the upload runs; a new grid loads the photos when it succeeds.
 */
package com.miravex.infocamp.fragment.travel;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.utils.Global;
import com.miravex.infocamp.utils.MyHttpEntity;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TripGallery extends FragmentBase {

    private static final int PICK_IMAGE = 400;

    private String tripId;
    private TextView percentView;
    private Button uploadButton;

    public TripGallery() {
    }

    public static TripGallery newInstance(Map<String, Object> trip, String title) {
        HashMap<String, Object> argTrip = new HashMap<>();
        argTrip.putAll(trip);
        TripGallery fragment = new TripGallery();
        Bundle args = new Bundle();
        args.putSerializable("trip", argTrip);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a new MyTripGallery of the trip, which loads its photos; MyTripGallery takes its data
     * through FragmentBase.setData, as MyTrip hands it.
     */
    private void loadData() {
        Map<String, Object> data = new HashMap<>();
        data.put("tripId", tripId);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.gallery_container, MyTripGallery.newInstance(data, getArguments().getString("title")))
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("trip")) {
            tripId = ((Map<?, ?>) getArguments().getSerializable("trip")).get("tid").toString();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_gallery, container, false);
        percentView = (TextView) view.findViewById(R.id.upload_percent);
        percentView.setTypeface(App.TypefaceBold(getContext()));
        uploadButton = (Button) view.findViewById(R.id.upload_button);
        uploadButton.setTypeface(App.TypefaceBold(getContext()));
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.gaSendClick("Upload Trip Picture");
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        loadData();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            new UploadAsyncTask(data.getData()).execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }

    /**
     * Reads the picked image and posts it; the answer is the parsed JSON, or null when reading,
     * sending or parsing failed.
     */
    class UploadAsyncTask extends AsyncTask<Void, Integer, Map<String, Object>> {
        private final Uri uri;
        private final ContentResolver resolver;
        private final String url;

        UploadAsyncTask(Uri uri) {
            this.uri = uri;
            this.resolver = getContext().getContentResolver();
            this.url = App.getAPI().buildURL(new String[]{"trips", "uploadPhoto", tripId});
        }

        /**
         * For UploadProgressListener, which is outside this class: AsyncTask's own
         * publishProgress is protected. This overload takes an int, so it does not override that
         * final method.
         */
        void publishProgress(int percent) {
            super.publishProgress(percent);
        }

        @Override
        protected void onPreExecute() {
            uploadButton.setEnabled(false);
            percentView.setText(getString(R.string.uploading_percent, 0));
            percentView.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Map<String, Object> doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try (InputStream in = resolver.openInputStream(uri)) {
                String mime = resolver.getType(uri);
                // The whole image is in memory, so the entity knows its length and the percent is
                // of a known total.
                HttpEntity entity = MultipartEntityBuilder.create()
                        .addBinaryBody("image", readAll(in), ContentType.create(mime != null ? mime : "image/jpeg"), "image")
                        .build();
                // Android's own copies of some org.apache.http classes stop HttpClient from being
                // built on a device (NoSuchFieldError), so the entity is written to a plain
                // connection, in fixed-length mode so that the percent follows what is sent.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(entity.getContentLength());
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                try (OutputStream out = connection.getOutputStream()) {
                    new MyHttpEntity(entity, new UploadProgressListener(this)).writeTo(out);
                }
                InputStream answer = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                return (Map<String, Object>) App.getAPI().parseJson(new String(readAll(answer), "UTF-8"));
            } catch (Exception e) {
                App.LogInfo("upload failed: " + e);
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        private byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            percentView.setText(getString(R.string.uploading_percent, values[0]));
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // The user may have left while it ran.
            if (!isAdded()) return;
            uploadButton.setEnabled(true);
            percentView.setVisibility(View.GONE);
            if (result != null && "success".equals(result.get("status"))) {
                loadData();
            } else {
                Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
            }
        }
    }

    /** Hands each written percent of the upload to its task. */
    static class UploadProgressListener implements MyHttpEntity.ProgressListener {
        final TripGallery.UploadAsyncTask uploadTask;
        UploadProgressListener(final TripGallery.UploadAsyncTask uploadAsyncTask) {
            this.uploadTask = uploadAsyncTask;
        }

        @Override
        public void transferred(float percent) {
            // Progress is cut to an int before publishing, so 42.9 is reported as 42.
            this.uploadTask.publishProgress((int)percent);
        }
    }
}
