/*
 * The trip and visa request forms, reached from the dashboard grid: built from the server's lists,
 * filled through their pickers, sent, thanked and then listed in My requests; the rules they rest
 * on (required fields, the visa's minimum days, the visa empty state); a visa form destroyed while
 * its request is out.
 */
package com.miravex.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.fragment.Requests;
import com.miravex.infocamp.fragment.travel.VisaRequest;
import com.miravex.infocamp.utils.Global;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * findViewWithTag only finds rows the RecyclerView has laid out, and the 2000dp height gives the
 * form's fields room to be laid out at once.
 */
@Config(qualifiers = "h2000dp")
public class RequestFormsTest extends AppTestBase {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * Form fields are found by their tag. Null is returned while no form is on screen, which lets
     * open() poll for it.
     */
    private static TextView input(Activity a, String key) {
        RecyclerView form = a.findViewById(R.id.recyclerView);
        return form == null ? null : (TextView) form.findViewWithTag(key);
    }

    /**
     * Opens the field's choice dialog and clicks each option whose text equals label, then waits
     * until the field shows label. If no option matches, nothing is clicked and the wait does not
     * succeed.
     */
    private static void pick(Activity a, String key, String label) {
        input(a, key).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter options = d.getListView().getAdapter();
        for (int i = 0; i < options.getCount(); i++)
            if (options.getItem(i).toString().equals(label)) org.robolectric.Shadows.shadowOf(d).clickOnItem(i);
        idleUntil(() -> label.equals(input(a, key).getText().toString()));
    }

    /** Picks the day `days` from today in the date picker; returns the picker's earliest day. */
    private static long date(Activity a, String key, int days) {
        input(a, key).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The limit is read before a date is chosen, so it is the earliest day the form allowed
        // when the picker opened.
        long min = d.getDatePicker().getMinDate();
        Calendar c = Calendar.getInstance();
        // The picked day is today plus days calendar days; for example, days = 10 picks the date
        // ten days ahead.
        c.add(Calendar.DAY_OF_MONTH, days);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen date is written into the field through the positive button's click, so the
        // wait lasts until the field has text.
        idleUntil(() -> input(a, key).length() > 0);
        return min;
    }

    /**
     * Taps Submit, waits for a dialog with an OK button and captures all of its text. The dialog
     * is then dismissed so that a later dialog() wait does not match it.
     */
    private static String submit(Activity a) {
        tap(screen(a), "Submit");
        idleUntil(() -> dialog() != null && find(dialog(), "OK") != null);
        String shown = text(dialog());
        ShadowDialog.getLatestDialog().dismiss();
        return shown;
    }

    /**
     * A view tagged "submit" existing means the form has been built from the server's lists.
     */
    private static MainActivity open(String gridItem) {
        MainActivity main = startMain();
        idleUntil(() -> find(screen(main), gridItem) != null);
        tap(screen(main), gridItem);
        idleUntil(() -> input(main, "submit") != null);
        return main;
    }

    /**
     * Returns the logged-in user's requests, or an empty list when the answer's "requests" is not
     * a list. This lets a user with no requests be checked with size().
     */
    private static List<Map<String, Object>> requests() {
        Object list = call(null, "requests", "getRequests").get("requests");
        return list instanceof List ? (List<Map<String, Object>>) list : Collections.emptyList();
    }

    /**
     * The Requests fragment picks its mode from the shared data's "type", so the data is set
     * before the fragment is created.
     */
    private static void listedInMyRequests(String title) {
        FragmentBase.setData(new HashMap<>(Collections.singletonMap("type", (Object) "requests")));
        ShowFragment list = show(new Requests());
        idleUntil(() -> find(screen(list), title) != null);
    }

    @Test
    public void aTripRequestIsSentFromTheFormAndListedInMyRequests() {
        // The account number is used by no other test here, so get(0) below can be this form's
        // request.
        login("39020011");
        MainActivity main = open("Trip request");
        pick(main, "from", "Bahrain");
        pick(main, "to1", "Turkey");
        pick(main, "to2", "None");
        pick(main, "to3", "None");
        date(main, "leaving_on", 10);
        // Leaving was set ten days ahead, and the returning picker's earliest day lies more than
        // nine days from now. The returning limit follows the chosen leaving date.
        assertTrue(date(main, "returning_on", 20) > System.currentTimeMillis() + 9 * DAY);
        assertTrue(submit(main).contains("your request has been submitted"));
        Map<String, Object> sent = requests().get(0);
        assertEquals("app_trip_request", sent.get("rsource"));
        // The form is sent as JSON in rdetails, with the destination given by its id ("2" for
        // Turkey here) rather than its name.
        assertTrue(sent.get("rdetails").toString().contains("\"to1\":\"2\""));
        listedInMyRequests("Trip Request");
    }

    @Test
    public void aTripRequestWithEmptyRequiredFieldsIsNotSent() {
        login("39020012");
        MainActivity main = open("Trip request");
        pick(main, "from", "Bahrain");
        date(main, "leaving_on", 10);
        String shown = submit(main);
        // Errors are listed one per line under "Error", beginning with the first empty required
        // field.
        assertTrue(shown, shown.startsWith("Error\nPlease choose the 1st destination country"));
        // The returning date is reported, and the filled leaving date is not.
        assertTrue(shown, shown.contains("Please select the returning date") && !shown.contains("leaving"));
        // A refused form sends nothing to the server.
        assertEquals(0, requests().size());
    }

    /** A guest who registers from a form comes back to it; leaving a form while it loads is harmless. */
    @Test
    public void theFormsShowOnceAGuestRegistersAndMayBeLeftWhileLoading() throws Exception {
        // The same guest flow is run for both forms, each starting logged out.
        for (String form : new String[]{"Trip request", "Visa request"}) {
            Global.logoutUser();
            MainActivity main = startMain();
            idleUntil(() -> find(screen(main), form) != null);
            tap(screen(main), form);
            idleUntil(() -> find(screen(main), "Register") != null);
            tap(screen(main), "Register");
            // The registration screen is started for a result. Logging in and then delivering
            // RESULT_OK is what brings the form up.
            Intent register = org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
            // Each form registers as its own account.
            login(form.startsWith("Trip") ? "39020031" : "39020032");
            org.robolectric.Shadows.shadowOf(main).receiveResult(register, Activity.RESULT_OK, null);
            idleUntil(() -> find(screen(main), "Submit") != null);
        }
        MainActivity main = startMain();
        idleUntil(() -> find(screen(main), "Trip request") != null);
        tap(screen(main), "Trip request");
        // The tapped trip form is left before its lists arrive.
        leaveBeforeTheAnswer(main);
    }

    @Test
    public void aVisaRequestKeepsToTheMinimumDaysAndIsListedInMyRequests() {
        login("39020021");
        MainActivity main = open("Visa request");
        pick(main, "country", "Turkey");
        date(main, "leaving_on", 3);
        date(main, "returning_on", 30);
        pick(main, "request_type", "Business visa");
        // Choosing Business visa clears both dates, which were picked before the type was set.
        idleUntil(() -> input(main, "leaving_on").length() == 0 && input(main, "returning_on").length() == 0);
        // Under Business visa the earliest leaving day is more than 13 days from now.
        assertTrue(date(main, "leaving_on", 20) > System.currentTimeMillis() + 13 * DAY);
        date(main, "returning_on", 30);
        pick(main, "request_type", "Transit visa");
        // Its minimum days clear no date: wait for the answer (the progress dialog closes).
        idleUntil(() -> dialog() == null);
        // Under Transit visa the earliest leaving day is less than one day from now.
        assertTrue(date(main, "leaving_on", 16) < System.currentTimeMillis() + DAY);
        // The returning date picked under Business visa survives the switch to Transit.
        assertTrue(input(main, "returning_on").length() > 0);
        pick(main, "request_type", "Tourist visa");
        // Tourist visa clears the leaving date again.
        idleUntil(() -> input(main, "leaving_on").length() == 0);
        // Under Tourist visa the earliest leaving day is more than six days ahead.
        assertTrue(date(main, "leaving_on", 7) > System.currentTimeMillis() + 6 * DAY);
        date(main, "returning_on", 21);
        // The number of visas is required, so this first submit is refused.
        assertTrue(submit(main).contains("Please select the number of visas"));
        pick(main, "visa_count", "2");
        assertTrue(submit(main).contains("your request has been submitted"));
        assertEquals("app_visa_request", requests().get(0).get("rsource"));
        listedInMyRequests("Visa Request");
    }

    @Test
    public void aVisaFormDestroyedWhileItsRequestIsOutIgnoresTheAnswer() {
        login("39020023");
        // A first form is destroyed while its lists are still loading.
        destroyBeforeTheAnswer(showing(VisaRequest.newInstance()).create().start().resume());
        ActivityController<ShowFragment> visa = showing(VisaRequest.newInstance()).setup();
        idleUntil(() -> input(visa.get(), "submit") != null);
        pick(visa.get(), "country", "Turkey");
        pick(visa.get(), "request_type", "Tourist visa");
        date(visa.get(), "leaving_on", 20);
        date(visa.get(), "returning_on", 30);
        pick(visa.get(), "visa_count", "1");
        tap(screen(visa.get()), "Submit");
        // The submitted form is destroyed before its answer arrives. The request still reaches the
        // server, as the next check shows.
        destroyBeforeTheAnswer(visa);
        assertEquals("app_visa_request", requests().get(0).get("rsource"));
    }

    @Test
    public void theVisaFormShowsTheEmptyStateWhenTheServerHasNoVisaData() throws Exception {
        login("39020022");
        // Port 0 lets the system choose a free port.
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        none.createContext("/", ex -> {
            // Every path gets a success answer in which categories and countries are the number 0
            // instead of lists.
            byte[] body = "{\"status\":\"success\",\"categories\":0,\"countries\":0}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        none.start();
        try {
            // The app's API base is pointed at the local server, so the visa form loads from it.
            Global.InfocampApiUrl = "http://127.0.0.1:" + none.getAddress().getPort() + "/api";
            ShowFragment visa = show(VisaRequest.newInstance());
            idleUntil(() -> find(screen(visa), "The service is temporarily unavailable") != null);
        } finally {
            // Runs in finally with no delay, so the server stops even when the wait fails.
            none.stop(0);
        }
    }
}
