/*
 * Shows one request, receipt, invoice or file, chosen by which id is present in the fragment's
 * data, either as a downloaded PDF or as a web page. onCreate reads the ids and builds pageUrl
 * from the strongest one present (file, then invoice, then receipt, then request). If a pageUrl
 * was supplied it is used instead and fileId becomes "pdf". onCreateView takes the PDF path when a
 * receipt or file id exists: downloadFile saves pageUrl into the cache directory under a wake
 * lock, and showFile renders the result. Otherwise a WebView loads pageUrl, with the progress
 * HUD tied to page start and finish.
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
import java.util.HashMap;
import java.util.Map;

public class RequestsDetails extends FragmentBase
{
    private LinearLayout rootView;
    private PDFView pdfView = null;
    private PowerManager.WakeLock mWakeLock;
    private String requestId = "";
    private String receiptId = null;
    private String invoiceId = null;
    private String fileId = null;
    private String pageUrl = null;

    public static RequestsDetails newInstance(Map<String,Object> data) {
        RequestsDetails fragment = new RequestsDetails();
        setData(data);
        // The ids also go with this instance, and with its re-creation, as its arguments.
        Bundle args = new Bundle();
        args.putSerializable("data", new HashMap<>(data));
        fragment.setArguments(args);
        return fragment;
    }

    public void downloadFile() {
        // Cache file name comes from the id, e.g. fileId "12" gives File_12.pdf and receiptId "7"
        // gives Receipt_7.pdf. A supplied pageUrl gives File_pdf.pdf, because onCreate sets fileId
        // to "pdf".
        String name = (fileId != null ? "File_" + fileId : "Receipt_" + receiptId);
        final String filePath = getContext().getCacheDir().getPath()+"/"+name+".pdf";

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(pageUrl, new DataAsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // No older document cached under the same name is shown in its place.
                new File(filePath).delete();
            }

            // onFinish runs after success or failure, so it always releases the wake lock and
            // dismisses the HUD before handing the path to showFile, which reports a missing file
            // as an error.
            @Override
            public void onFinish() {
                super.onFinish();

                // Releases the lock taken in onStart, which kept the CPU awake while the download
                // ran.
                mWakeLock.release();

                progressHud.dismiss();
                showFile(filePath);
            }

            @Override
            public void onStart() {
                super.onStart();

                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                mWakeLock.acquire();

                progressHud.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // The whole body is written in one call to the same path that onFinish later
                // passes to showFile; a file that could not be written whole is removed.
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    fos.write(binaryData, 0, binaryData.length);
                } catch (Exception e) {
                    new File(filePath).delete();
                }
            }
        });
    }

    public LinearLayout initPdfView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_pdfview, container, false);

        pdfView = (PDFView)rootView.findViewById(R.id.pdfView);

        // The download starts as soon as the view is built; showFile uses pdfView, so pdfView must
        // be set before the download finishes.
        pdfView.useBestQuality(true);
        downloadFile();
        return rootView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public LinearLayout initWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_webview, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            // The HUD is shown when any page starts loading, including followed links, and
            // dismissed when it finishes.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressHud.show();
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                progressHud.dismiss();
            }
        });
        webView.loadUrl(pageUrl);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Action bar setup applies only when the host activity is a ShowFragment.
        if(getActivity() instanceof ShowFragment){
            setHasOptionsMenu(true);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setActionBarLogo(R.drawable.ab_logo);
        }

        // The ids are this instance's own when newInstance made it, else the shared data's.
        Map<String, Object> data = getArguments() != null && getArguments().containsKey("data")
                ? (Map<String, Object>) getArguments().getSerializable("data") : getData();

        // Each id is read only if it is present; the others keep their defaults, which are null
        // except for requestId.
        if(data.get("requestId")!=null)
            requestId = data.get("requestId").toString();

        if(data.get("receiptId")!=null)
            receiptId = data.get("receiptId").toString();

        if(data.get("invoiceId")!=null)
            invoiceId = data.get("invoiceId").toString();

        if(data.get("fileId")!=null)
            fileId = data.get("fileId").toString();

        if(data.get("pageUrl")!=null)
            pageUrl = data.get("pageUrl").toString();


        String[] reqDetails = {"requests", "requestDetails", requestId};
        String[] receipt = {"orders", "getReceipt", receiptId};
        String[] invoice = {"orders", "getInvoice", invoiceId};
        String[] file = {"files", "getFile", fileId};

        // Precedence is fileId, then invoiceId, then receiptId, then requestId. For example, data
        // holding both receiptId and fileId builds files/getFile/<fileId>.
        String[] req = (receiptId != null ? receipt : reqDetails);

        req = (invoiceId != null ? invoice : req);

        req = (fileId != null ? file : req);
        // A supplied pageUrl is used as given and switches to PDF mode by setting fileId.
        if(pageUrl==null) {
            pageUrl = App.getAPI().buildURL(req);
        }else{
            fileId = "pdf";
        }
        App.LogInfo("View file: "+pageUrl);
    }

    /**
     * Receipts and files, including a supplied pageUrl, are shown as a PDF; requests and invoices
     * are shown as web pages.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (receiptId != null || fileId != null ? initPdfView(inflater, container, savedInstanceState) : initWebView(inflater, container, savedInstanceState));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home :
                // Home closes this screen with finish() rather than stepping back.
                finish();
                return true;
            default :
                return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        App.gaSendScreenName(getClass().getSimpleName());
    }

    public void showFile(String filePath){
        // The HUD stays up until the PDF reports that it loaded or failed; on failure the view is
        // also disabled.
        progressHud.show();

        File file = new File(filePath);

        // Opens at the first page, scrolling vertically by swipe, with double-tap enabled and
        // annotations off.
        pdfView.fromFile(file)
                .enableSwipe(true).swipeHorizontal(false)
                .enableDoubletap(true).defaultPage(0)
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
                        pdfView.setEnabled(false);
                    }
                })
                .enableAnnotationRendering(false)
                .load();
    }
}
