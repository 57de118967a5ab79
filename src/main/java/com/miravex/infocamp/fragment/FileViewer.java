/*
 * Shows a document either as a PDF downloaded into the app cache or as a page in a WebView.
 * onCreate reads fileId and pageUrl from the static map shared through FragmentBase.getData and
 * builds a files/getFile URL when no pageUrl is given. onCreateView then picks the display by
 * whether fileId is set. On the PDF path, downloadFile fetches the bytes, writes them to the cache
 * file and passes that path to showFile, holding a partial wake lock and the progress HUD for the
 * length of the request.
 */
package com.miravex.infocamp.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.DataAsyncHttpResponseHandler;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.ShowFragment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;

public class FileViewer extends FragmentBase {
    private PDFView pdfView = null;
    private LinearLayout rootView;
    private String fileId = null;
    private String pageUrl = null;
    private PowerManager.WakeLock mWakeLock;

    public void downloadFile() {
        // The cache name comes from fileId, so fileId 42 gives <cacheDir>/File_42.pdf. When a
        // pageUrl was supplied, onCreate has set fileId to "pdf", so every such download writes to
        // the same File_pdf.pdf.
        String fileName = "File_" + fileId;
        String filePath = getContext().getCacheDir().getPath() + "/" + fileName + ".pdf";

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(pageUrl, new DataAsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // establish a wakelock so that the phone does not sleep while downloading the file
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off. The tag is the
                // anonymous handler's class name because getClass is evaluated inside it.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                mWakeLock.acquire();
                progressHud.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after onSuccess or onFailure, so the lock and HUD taken in onStart
                // are released here. showFile then gets the cache path after the bytes, if any,
                // have been written.
                mWakeLock.release();
                progressHud.dismiss();
                showFile(filePath);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // The whole response body is written in one call, replacing any earlier file at
                // that path; a file that could not be written whole is removed.
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    fos.write(binaryData, 0, binaryData.length);
                } catch (Exception e) {
                    new File(filePath).delete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // No older file cached under the same name is shown in its place.
                new File(filePath).delete();
            }
        });
    }

    public LinearLayout initPdfView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_pdfview, container, false);

        pdfView = rootView.findViewById(R.id.pdfView);
        pdfView.useBestQuality(true);

        // The download starts as soon as the view is built, so pdfView must be assigned first,
        // because the download's completion calls showFile on it.
        downloadFile();
        return rootView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public LinearLayout initWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_webview, container, false);

        WebView webview = rootView.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        // This client only drives the progress HUD around each page load and leaves link handling
        // to the default behaviour.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressHud.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressHud.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webview.loadUrl(pageUrl);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Up navigation and the logo are set only when the host is ShowFragment, the same host
        // that finish closes.
        if (getActivity() instanceof ShowFragment) {
            // you need to set HasOptionsMenu to true for implementing it
            this.setHasOptionsMenu(true);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setActionBarLogo(R.drawable.ab_logo);
        }

        // Both values come from the static map set through FragmentBase.setData, not from the
        // fragment arguments.
        if (getData().get("fileId") != null)
            this.fileId = getData().get("fileId").toString();

        if (getData().get("pageUrl") != null)
            this.pageUrl = getData().get("pageUrl").toString();

        App.LogInfo("File ID: " + fileId);

        String[] parts = new String[] {"files", "getFile", fileId};

        // With no pageUrl the file is fetched by id from files/getFile/<fileId>. With a pageUrl,
        // fileId is forced to "pdf" so onCreateView still takes the PDF path.
        if(this.pageUrl == null)
            this.pageUrl = App.getAPI().buildURL(parts);
        else
            fileId = "pdf";

        App.LogInfo("View file: " + this.pageUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fileId is non-null whenever a fileId or a pageUrl was supplied, so the WebView branch is
        // reached only when neither was.
        if(fileId != null)
            return initPdfView(inflater, container, savedInstanceState);
        else
            return initWebView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            default: {
                return false;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }

    public void showFile(String filePath) {
        // The HUD is shown again for rendering and is dismissed by whichever of the load or error
        // listeners fires.
        progressHud.show();

        File file = new File(filePath);
        pdfView.fromFile(file)
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        progressHud.dismiss();
                    }
                })
                .onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        progressHud.dismiss();
                        // On a render failure the view is disabled so it stops taking touch input;
                        // no message is shown.
                        pdfView.setEnabled(false);
                    }
                })
                .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                .load();
    }
}
