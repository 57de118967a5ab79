/*
 * Loads images from URLs into ImageViews. The view shows the placeholder at once; the image is
 * fetched on a small pool of background threads, scaled down to at most MAX_SIDE pixels, kept in
 * a memory cache shared by all loaders and set on the view on the main thread, unless the view
 * has since been given another URL (rows of a list are reused).
 */
package com.miravex.infocamp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final int MAX_SIDE = 1024;
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    // The URL each view should show now.
    private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final int placeholder;

    public ImageLoader(Context context) {
        this(context, R.drawable.no_image);
    }

    public ImageLoader(Context context, int placeholderRes) {
        placeholder = placeholderRes;
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        views.put(imageView, url);
        Bitmap bitmap = url == null ? null : cache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholder);
        if (url == null || url.isEmpty())
            return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = download(url);
                if (loaded == null)
                    return;
                cache.put(url, loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(views.get(imageView)))
                            imageView.setImageBitmap(loaded);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        URLConnection conn = null;
        try {
            // Any URL that Java opens: http(s), or file: (the chat's uploaded photos).
            conn = new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            in.close();
            byte[] data = out.toByteArray();

            // Read the size first, then decode at the largest power-of-two reduction that keeps
            // both sides above MAX_SIDE / 2.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE)
                sample *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            // The placeholder stays.
            App.LogInfo("Image not loaded: " + url + " " + e);
            return null;
        } finally {
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
        }
    }
}
