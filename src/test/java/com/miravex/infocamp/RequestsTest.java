/*
 * Requests, receipts and documents: the Requests list in both modes (from the dashboard grid),
 * RequestsDetails opening a request or invoice as a web page and a receipt, file or page URL as a
 * PDF, and FileViewer opened from the notification that a reservation sends.
 */
package com.miravex.infocamp;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.miravex.infocamp.fragment.FileViewer;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.fragment.Requests;
import com.miravex.infocamp.fragment.RequestsDetails;
import com.miravex.infocamp.fragment.SelectCountry;
import com.miravex.infocamp.utils.Global;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestsTest extends AppTestBase {
    /** A reservation of one seat on trip 2 (its rdetails hold the trip), cancelled again; its id. */
    private static String reservation() {
        // The rdetails JSON holds one traveller entry, a cash payment, the amount and the trip
        // title that the requests list later shows.
        RequestParams p = new RequestParams();
        p.put("rdetails", "{\"trevelers\":{\"11\":1},\"payment_method\":\"cash\",\"amount\":380,\"trip\":{\"title\":\"Tbilisi and Batumi\"}}");
        p.put("trip_id", "2");
        String id = ((Map) call(p, "requests", "sendPackageRequest").get("request")).get("request_id").toString();
        // The reservation is cancelled straight away, and its id is still used below to open its
        // detail and invoice pages.
        assertEquals("success", call(null, "requests", "cancelPackageRequest", id).get("status"));
        return id;
    }

    /**
     * Returns the URL last loaded into the details WebView.
     */
    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Fetches the page directly. The "\\A" delimiter makes next() return the whole stream as one
     * token.
     */
    private static String page(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** What the PDF stand-in shows once the download has been handed to it ("" after an error). */
    private static String pdf(Activity a) {
        TextView view = a.findViewById(R.id.pdfView);
        // A disabled view marks a failed download, so the wait also ends on failure and "" is
        // returned.
        idleUntil(() -> view.length() > 0 || !view.isEnabled());
        return view.getText().toString();
    }

    /**
     * The single key in the arguments map selects what RequestsDetails opens.
     */
    private static ShowFragment details(String key, String value) {
        return show(RequestsDetails.newInstance(new HashMap<>(Collections.singletonMap(key, (Object) value))));
    }

    @Test
    public void myRequestsAsksAGuestToRegisterThenListsAndOpensTheRequests() throws Exception {
        // Started as a guest, My requests asks for registration first.
        MainActivity main = startMain();
        idleUntil(() -> find(screen(main), "My requests") != null);
        tap(screen(main), "My requests");
        idleUntil(() -> find(screen(main), "Registration Required") != null);
        tap(screen(main), "Register");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The Register button starts an activity for a result, and its "className" extra names
        // SelectCountry.
        assertEquals(SelectCountry.class.getName(), asked.intent.getStringExtra("className"));

        // While registration is pending, the user logs in and a reservation and a trip request are
        // made directly through the API.
        login("39020001");
        reservation();
        RequestParams p = new RequestParams();
        Map<String, String> form = new HashMap<>();
        // The API takes dates as dd-MM-yyyy, and both dates are today.
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());
        // "from" and "to1" are country ids, and the details page later shows them as Bahrain and
        // Turkey.
        form.put("from", "1");
        form.put("to1", "2");
        form.put("leaving_on", day);
        form.put("returning_on", day);
        form.put("adults", "2");
        p.put("rdetails", form);
        p.put("rsource", "app_trip_request");
        String id = call(p, "requests", "sendRequest").get("id").toString();
        // Delivering RESULT_OK makes My requests load for the now logged-in user.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);

        idleUntil(() -> find(screen(main), "Package Reservation - Tbilisi and Batumi") != null);
        List<String> shown = texts(screen(main));
        assertTrue(shown.contains("Trip Request"));
        // The list shows today's date as day, short English month name and year.
        assertTrue(shown.contains(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date())));
        tap(screen(main), "Trip Request");
        idleUntil(() -> current(main) instanceof RequestsDetails && main.findViewById(R.id.webview) != null);
        // The details page URL carries the request's id before its query string.
        assertTrue(url(main).contains("/requests/requestDetails/" + id + "?"));
        // The page is fetched separately because the WebView's content is not read here.
        String html = page(url(main));
        assertTrue(html.contains("Trip request") && html.contains("Bahrain") && html.contains("Turkey"));
    }

    @Test
    public void receiptsListsTheUsersReceiptsAndOpensOneAsAPdf() {
        login("33335555");
        MainActivity main = startMain();
        idleUntil(() -> find(screen(main), "Receipts") != null);
        tap(screen(main), "Receipts");
        idleUntil(() -> find(screen(main), "Receipt No. 1001") != null);
        tap(screen(main), "Receipt No. 1001");
        idleUntil(() -> current(main) instanceof RequestsDetails);
        // A receipt opens as a PDF rather than a web page.
        assertTrue(pdf(main).startsWith("PDF: "));
    }

    @Test
    public void aUserWithoutRequestsOrReceiptsSeesTheEmptyStatesAndAnErrorAnswerTheErrorView() {
        login("39020002");
        // Requests reads its mode from the shared "type": "requests" and "Receipts", written
        // exactly so.
        FragmentBase.setData(new HashMap<>(Collections.singletonMap("type", (Object) "requests")));
        ShowFragment requests = show(new Requests());
        idleUntil(() -> find(screen(requests), "No requests available") != null);
        FragmentBase.setData(new HashMap<>(Collections.singletonMap("type", (Object) "Receipts")));
        ShowFragment receipts = show(new Requests());
        idleUntil(() -> find(screen(receipts), "No receipts available") != null);
        endSession();
        // This third list reuses the shared data still set to "Receipts".
        ShowFragment failed = show(new Requests());
        idleUntil(() -> find(screen(failed), "Something went wrong") != null);
    }

    @Test
    public void requestsAndInvoicesOpenAsPagesReceiptsFilesAndPageUrlsAsPdfs() throws Exception {
        login("39020003");
        String id = reservation();
        ShowFragment request = details("requestId", id);
        // requestId and invoiceId lead to different server paths for the same id.
        assertTrue(url(request).contains("/requests/requestDetails/" + id + "?"));
        assertTrue(page(url(request)).contains("Package reservation"));
        ShowFragment invoice = details("invoiceId", id);
        assertTrue(url(invoice).contains("/orders/getInvoice/" + id + "?"));
        assertTrue(page(url(invoice)).contains("Invoice"));
        // Re-created after another screen has set the shared data, it still shows its own request.
        ActivityController<ShowFragment> again = showing(RequestsDetails.newInstance(new HashMap<>(Collections.singletonMap("requestId", (Object) id)))).setup();
        // The shared data is changed after setup, so the recreated fragment must rely on its own
        // arguments.
        FragmentBase.setData(new HashMap<>(Collections.singletonMap("invoiceId", (Object) id)));
        again.recreate();
        assertTrue(url(again.get()).contains("/requests/requestDetails/" + id + "?"));

        // The file id comes from the reservation's notification.
        String file = (String) reservationNote().get("file_id");
        assertTrue(pdf(details("fileId", file)).startsWith("PDF: "));
        // A pageUrl built from the API's file path opens the same file as a PDF.
        assertTrue(pdf(details("pageUrl", App.getAPI().buildURL(new String[]{"files", "getFile", file}))).startsWith("PDF: "));
        // A failed download shows no copy that was cached before.
        login("39020006");
        assertEquals("", pdf(details("fileId", file)));
    }

    /** The notification of the user's reservation; its file_id is the invoice PDF. */
    private static Map<String, Object> reservationNote() {
        for (Map<String, Object> n : (List<Map<String, Object>>) call(null, "notifications", "getNotifications").get("notifications"))
            if ("FileViewerViewController".equals(n.get("m_viewController"))) return n;
        throw new AssertionError("no reservation notification");
    }

    @Test
    public void fileViewerShowsTheInvoiceOfANotificationOnlyToItsOwner() {
        login("39020004");
        reservation();
        Map<String, Object> note = reservationNote();
        // The notification was fetched as its owner, and another user now opens it.
        login("39020005");
        ShowFragment other = show(Global.getFragment(note));
        assertEquals("", pdf(other));
        // A refused download leaves the view empty and disabled.
        assertFalse(other.findViewById(R.id.pdfView).isEnabled());

        login("39020004");
        ShowFragment viewer = show(Global.getFragment(note));
        assertTrue(current(viewer) instanceof FileViewer);
        assertTrue(pdf(viewer).startsWith("PDF: "));
        // A FileViewer made without arguments reads its URL from the shared pageUrl.
        FragmentBase.setData(new HashMap<>(Collections.singletonMap("pageUrl", (Object) App.getAPI().buildURL(new String[]{"files", "getFile", (String) note.get("file_id")}))));
        assertTrue(pdf(show(new FileViewer())).startsWith("PDF: "));
        FragmentBase.setData(new HashMap<>());
        // With empty shared data the viewer still loads a URL, with "null" as the file part.
        assertTrue(url(show(new FileViewer())).contains("/files/getFile/null?"));
        // The owner's copy in the cache is not shown to the other user.
        login("39020005");
        assertEquals("", pdf(show(Global.getFragment(note))));
    }
}
