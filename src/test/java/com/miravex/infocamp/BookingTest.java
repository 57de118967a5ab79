/*
 * Booking a package: TripsDetails -> PackageReservation -> TermsConditions -> the confirmation ->
 * Payment, where the billing stand-in takes no payment and closing cancels the request; then the
 * rules of the reservation form and of the confirmation; both screens destroyed while their
 * request is out.
 */
package com.miravex.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.miravex.infocamp.fragment.Payment;
import com.miravex.infocamp.fragment.TermsConditions;
import com.miravex.infocamp.fragment.travel.PackageReservation;
import com.miravex.infocamp.fragment.travel.PackageReservationConfirm;
import com.miravex.infocamp.fragment.travel.TripsDetails;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A very tall screen makes the long reservation and confirmation forms lay out all their rows, so
 * that findViewWithTag and tap can reach each one without scrolling.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class BookingTest extends AppTestBase {

    /**
     * Reads the trip's free seats from the server. The parsed JSON number is expected to be a
     * Double.
     */
    static double seats(String tid) {
        return (Double) call(null, "travel", "getSeats", tid).get("seats");
    }

    /** Holds n adult seats of a trip through the API; gives the request id. */
    static String hold(String tid, int n, int price) {
        RequestParams p = new RequestParams();
        p.put("trip_id", tid);
        // The details carry n travellers of category 11 (an adult, as the form's rules below show)
        // and an amount of n × price, so hold("1", 3, 450) asks for 1350.
        p.put("rdetails", "{\"trevelers\":{\"11\":" + n + "},\"payment_method\":\"cash\",\"amount\":" + n * price + "}");
        return ((Map<?, ?>) call(p, "requests", "sendPackageRequest").get("request")).get("request_id").toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> trip(String tid) {
        // Scans the server's trip list for the given tid and fails with that tid when none
        // matches.
        for (Map<String, Object> t : (List<Map<String, Object>>) call(null, "travel", "getTrips").get("trips"))
            if (t.get("tid").equals(tid)) return t;
        throw new AssertionError(tid);
    }

    /** The user's newest request: its details with its status. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> lastRequest() {
        // Takes the first entry of getRequests as the newest request, parses its rdetails string
        // into a map, and adds the request's status to it.
        Map<String, Object> r = ((List<Map<String, Object>>) call(null, "requests", "getRequests").get("requests")).get(0);
        Map<String, Object> details = (Map<String, Object>) App.getAPI().parseJson(r.get("rdetails").toString());
        details.put("status", r.get("status"));
        return details;
    }

    static ShowFragment next(Activity from) {
        // The next screen may only be started once an answer arrives, so this waits for the
        // recorded intent before building the screen.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return startNext(from);
    }

    /** The labels that the select of the form row with this key offers. */
    static List<String> options(View root, String key) {
        // Clicking a select's row opens an alert with a list. Its labels are read and the alert is
        // dismissed, so that pick can open it again.
        root.findViewWithTag(key).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < d.getListView().getCount(); i++) out.add(d.getListView().getItemAtPosition(i).toString());
        d.dismiss();
        return out;
    }

    static void pick(View root, String key, String label) {
        // The assertion message names a label that the select does not offer.
        int i = options(root, key).indexOf(label);
        assertTrue(label, i >= 0);
        root.findViewWithTag(key).performClick();
        sheet(i);
    }

    static void birthday(View root, String key, LocalDate day) {
        root.findViewWithTag(key).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so May, which is month 5, is passed as 4.
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
    }

    /** Taps the checkout button: the alert it gives, or "" when it goes on to the terms. */
    static String checkout(Activity a) {
        tap(screen(a), "Proceed to Checkout");
        // Waits for whichever comes first, an alert or a started screen. dialogs() then returns
        // the alerts' texts and dismisses them, so "" means that no alert showed.
        idleUntil(() -> dialog() != null || shadowOf(a).peekNextStartedActivity() != null);
        return dialogs();
    }

    /** Taps an item of the list dialog on top (a select's options, the payment sheet). */
    static void sheet(int index) {
        // Clicks the row at this index in the latest alert's list, then idles the main looper
        // once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idleUntil(() -> true);
    }

    /**
     * Books two adults on trip 1, pays by credit card, then closes the payment page, and checks
     * that the seats taken by the request come back and that the request ends cancelled.
     */
    @Test
    public void bookAPackageThenCloseThePaymentPage() throws Exception {
        login("39030001");
        double before = seats("1");
        MainActivity main = startMain();
        idleUntil(() -> find(screen(main), "Open trips") != null);
        tap(screen(main), "Open trips");
        idleUntil(() -> find(screen(main), "Istanbul and Trabzon") != null);
        tap(screen(main), "Istanbul and Trabzon");
        idleUntil(() -> current(main) instanceof TripsDetails);
        tap(screen(main), "Package Reservation");
        ShowFragment booking = next(main);
        View form = screen(booking);
        pick(form, "categories_11", "2");
        // With two adults on trip 1, the total is 900 (450 each) and the advance is 200.
        assertTrue(text(form).contains("Advance\nBHD 200.000\nTotal\nBHD 900.000"));
        assertEquals("", checkout(booking));

        ShowFragment terms = next(booking);
        idleUntil(() -> text(screen(terms)).contains("Passports must be valid for six months"));
        tap(screen(terms), "I agree");
        // The terms screen's result is delivered by hand to the booking screen that started it for
        // a result, and the booking screen then moves on to the confirmation.
        shadowOf(booking).receiveResult(shadowOf(booking).getNextStartedActivityForResult().intent,
                shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        idleUntil(() -> current(booking) instanceof PackageReservationConfirm);
        // form is the booking activity's decor view, so it still holds the confirmation after the
        // fragment changes.
        pick(form, "payment_method", "Credit Card");
        tap(form, "Pay Now");
        // The first option of the payment sheet sends the advance, 200, rather than the 900 total,
        // as checked below.
        sheet(0);
        idleUntil(() -> current(booking) instanceof Payment);
        // The two seats are taken as soon as the request is sent, before any payment is made.
        assertEquals(before - 2, seats("1"), 0);
        assertEquals(200.0, lastRequest().get("amount"));
        // Fetches the page that the WebView was sent to directly from the server, since the
        // WebView does not render here.
        String page = new String(new URL(((WebView) booking.findViewById(R.id.webview)).getUrl()).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(page.contains("No payment can be made here"));

        shadowOf(booking).clickMenuItem(R.id.action_close);
        assertTrue(text(dialog()).contains("Are you sure you want to cancel the payment?"));
        // button1 is the positive button of the confirmation alert.
        dialog().findViewById(android.R.id.button1).performClick();
        idleUntil(booking::isFinishing);
        assertEquals(before, seats("1"), 0);
        assertEquals("cancelled", lastRequest().get("status"));
    }

    @Test
    public void theReservationFormFollowsItsRules() {
        login("39030002");
        Map<String, Object> trip = trip("1");
        ShowFragment a = show(PackageReservation.newInstance(trip));
        View v = screen(a);
        // Checking out with no traveller picked is refused locally.
        assertEquals("Error\nPlease select one traveler or more\nOK\n", checkout(a));
        List<String> none = Arrays.asList("0"), upTo2 = Arrays.asList("0", "1", "2");
        // With no adult picked, each of the other three categories offers only 0, while the adult
        // category offers 0 to 10.
        assertEquals(Arrays.asList(none, none, none), Arrays.asList(options(v, "categories_13"), options(v, "categories_14"), options(v, "categories_15")));
        assertEquals(11, options(v, "categories_11").size());

        pick(v, "categories_11", "1");
        assertTrue(checkout(a).contains("One adult cannot travel alone"));
        pick(v, "categories_11", "2");
        // With two adults, "Child with bed" (category 13) offers 0 to 10, while categories 14 and
        // 15 offer 0 to 2.
        assertEquals(11, options(v, "categories_13").size());
        assertEquals(Arrays.asList(upTo2, upTo2), Arrays.asList(options(v, "categories_14"), options(v, "categories_15")));
        pick(v, "categories_13", "1");
        // One child with bed raises the total from 900 to 1200 and the advance from 200 to 260, so
        // it adds 300 to the total and 60 to the advance.
        assertTrue(text(v).contains("1 - Child with bed\nPrice\nAdvance\nBHD 260.000\nTotal\nBHD 1200.000"));

        String alert = checkout(a);
        // A missing birthday gives both messages in one alert.
        assertTrue(alert, alert.contains("1 - Child with bed is younger than 2 year(s)") && alert.contains("Birthday missing for 1 - Child with bed"));
        // Ages are judged against the trip's arrival date. A child of 20 years is refused as too
        // old, and a child of 5 years passes.
        LocalDate arrival = LocalDate.parse(trip.get("arrival").toString(), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        birthday(v, "dates_13_0", arrival.minusYears(20));
        assertTrue(checkout(a).contains("1 - Child with bed is older than 11 year(s)"));
        birthday(v, "dates_13_0", arrival.minusYears(5));

        // Holds all but two of the free seats, so the three travellers on the form (two adults and
        // one child) no longer fit. Cancelling the hold frees the seats again, and the checkout
        // then goes on to the terms.
        String held = hold("1", (int) seats("1") - 2, 450);
        assertTrue(checkout(a).contains("more than the available seats"));
        call(null, "requests", "cancelPackageRequest", held);
        assertEquals("", checkout(a));
        assertEquals(TermsConditions.class.getName(), shadowOf(a).getNextStartedActivity().getStringExtra("className"));

        // A trip whose categories come as 0 offers no traveller to pick.
        Map<String, Object> noCategories = new HashMap<>(trip);
        // The categories are given as the Double 0.0, the type in which parsed JSON numbers
        // arrive.
        noCategories.put("categories", 0.0);
        ShowFragment b = show(PackageReservation.newInstance(noCategories));
        assertTrue(text(screen(b)).contains("Groups of ten or more"));
        assertEquals("Error\nPlease select one traveler or more\nOK\n", checkout(b));
    }

    @Test
    public void theConfirmationOffersTheEnabledMethodsAndChecksTheAmount() {
        login("39030003");
        HashMap<String, String> two = new HashMap<>();
        two.put("categories_11", "2");
        // Trip 2 takes no debit card and no advance: the full amount is asked at once.
        ShowFragment a = show(PackageReservationConfirm.newInstance(trip("2"), two));
        // Only the methods that trip 2 enables are offered, so Debit Card is absent.
        assertEquals(Arrays.asList("Credit Card", "Cash"), options(screen(a), "payment_method"));
        pick(screen(a), "payment_method", "Credit Card");
        tap(screen(a), "Pay Now");
        idleUntil(() -> current(a) instanceof Payment);
        // With no advance, the whole total for two travellers, 760, is sent.
        assertEquals(760.0, lastRequest().get("amount"));
        // Cancelling the request frees its seats, so that later requests are not refused for lack
        // of seats.
        call(null, "requests", "cancelPackageRequest", current(a).getArguments().getString("requestId"));
        // Back from the payment page builds the confirmation again, still for two travellers.
        a.onBackPressed();
        idleUntil(() -> current(a) instanceof PackageReservationConfirm && current(a).getView() != null);
        // The rebuilt confirmation still shows the two travellers it was created with.
        assertEquals("2", ((android.widget.TextView) screen(a).findViewWithTag("total_travelers")).getText().toString());
        pick(screen(a), "payment_method", "Cash");
        tap(screen(a), "Pay Now");
        idleUntil(() -> current(a) instanceof Payment);
        assertEquals(2.0, lastRequest().get("total_trevelers"));
        call(null, "requests", "cancelPackageRequest", current(a).getArguments().getString("requestId"));

        ShowFragment b = show(PackageReservationConfirm.newInstance(trip("1"), two));
        View v = screen(b);
        tap(v, "Pay Now");
        // Pay Now without a payment method is refused with an alert.
        assertTrue(dialogs().contains("Please choose the payment method"));
        pick(v, "payment_method", "Debit Card");
        // Trip 1's advance is 200 and its total is 900 for two adults, so 199 and 901 are refused
        // and 300 is accepted. Sheet row 2 is the custom-amount option.
        for (String amount : new String[]{"199", "901", "300"}) {
            ((EditText) v.findViewWithTag("custom")).setText(amount);
            tap(v, "Pay Now");
            sheet(2);
            if (!amount.equals("300"))
                assertTrue(dialogs().contains("The custom amount must be at least the advance and at most the total."));
        }
        idleUntil(() -> current(b) instanceof Payment);
        Map<String, Object> sent = lastRequest();
        // The Debit Card choice is expected to reach the server as "benefit", carrying the custom
        // amount of 300.
        assertEquals(Arrays.asList(300.0, "benefit"), Arrays.asList(sent.get("amount"), sent.get("payment_method")));
        call(null, "requests", "cancelPackageRequest", current(b).getArguments().getString("requestId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void screensDestroyedWhileTheirRequestIsOutIgnoreTheAnswer() {
        login("39030004");
        ActivityController<ShowFragment> form = showing(PackageReservation.newInstance(trip("1"))).setup();
        pick(screen(form.get()), "categories_11", "2");
        tap(screen(form.get()), "Proceed to Checkout");
        // Destroys the form after its checkout request has gone out, then lets the answer arrive.
        // The test expects the destroyed screen to ignore that answer.
        destroyBeforeTheAnswer(form);

        HashMap<String, String> two = new HashMap<>();
        two.put("categories_11", "2");
        ActivityController<ShowFragment> confirm = showing(PackageReservationConfirm.newInstance(trip("2"), two)).setup();
        pick(screen(confirm.get()), "payment_method", "Cash");
        tap(screen(confirm.get()), "Pay Now");
        destroyBeforeTheAnswer(confirm);
        Map<String, Object> held = ((List<Map<String, Object>>) call(null, "requests", "getRequests").get("requests")).get(0);
        call(null, "requests", "cancelPackageRequest", held.get("tid").toString());
    }
}
