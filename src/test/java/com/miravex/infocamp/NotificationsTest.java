/*
 * UserNotifications for a traveller: the list from the server with unseen rows highlighted and the
 * badge count, a tap that marks a row seen and opens its message or its screen; an error answer,
 * and answers that come after the user left.
 */
package com.miravex.infocamp;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.fragment.NotificationDetails;
import com.miravex.infocamp.fragment.UserNotifications;
import com.miravex.infocamp.fragment.travel.MyTripEvaluation;
import com.miravex.infocamp.utils.Global;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Each message text ends in System.nanoTime(), so every row these tests look for is told apart
 * from other rows sent to the same trip.
 */
public class NotificationsTest extends AppTestBase {
    @Test
    public void theListHighlightsUnseenRowsAndOpensThem() {
        String general = "Meet at gate " + System.nanoTime(), rate = "Rate the trip " + System.nanoTime();
        login("33334444");
        send("general", general);
        send("evaluation", rate);
        // The list is read as a different account from the one that sent, and the later checks
        // expect both rows to start out unseen.
        login("33336666");

        ShowFragment page = show(new UserNotifications());
        ListView list = page.findViewById(R.id.list);
        // The list loads asynchronously, so nothing is checked until the evaluation row is on
        // screen.
        idleUntil(() -> find(list, rate) != null);
        // The badge must equal the notifications_count that a fresh getNotifications call returns
        // for the same logged-in user.
        assertEquals(call(null, "notifications", "getNotifications").get("notifications_count"), Global.badgeCount);
        // Before any tap the general row has one background colour; after it is marked seen, the
        // final check expects a different one.
        assertEquals(0xfffff9e8, background(list, general));
        // A general notification opens a dialog with its text. OK dismisses it so that the next
        // tap reaches the list.
        tap(list, general);
        idleUntil(() -> dialog() != null && find(dialog(), general) != null);
        tap(dialog(), "OK");
        // An evaluation row opens MyTripEvaluation instead, and the trip it was sent for reaches
        // that screen through FragmentBase's shared data.
        tap(list, rate);
        idleUntil(() -> current(page) instanceof MyTripEvaluation);
        assertEquals("3", FragmentBase.getData().get("tripId"));

        // Rows are marked seen on the server. Polling until both read "yes" keeps the fresh list
        // from loading the old state.
        idleUntil(() -> "yes".equals(seen(general)) && "yes".equals(seen(rate)));
        // A new UserNotifications instance loads the list from the server again.
        ListView again = show(new UserNotifications()).findViewById(R.id.list);
        idleUntil(() -> find(again, general) != null);
        assertEquals(0xffffffff, background(again, general));
    }

    @Test
    public void anErrorAnswerShowsTheErrorView() {
        // With the session ended after login, the list's request is expected to fail and the page
        // to show its error text.
        login("33337777");
        endSession();
        ShowFragment page = show(new UserNotifications());
        idleUntil(() -> find(screen(page), "Something went wrong") != null);
    }

    @Test
    public void answersThatComeAfterTheUserLeftAreDropped() {
        login("33334444");
        send("general", "Leaving " + System.nanoTime());
        // The trip's notifications supply an id for the details screen.
        List<Map<String, Object>> sent = (List<Map<String, Object>>) call(null, "notifications", "getTripNotifications", "3").get("notifications");
        // Each screen is created, started and resumed so that its request goes out, then handed
        // over to be destroyed. No assertion follows, so the test passes when neither late answer
        // throws.
        destroyBeforeTheAnswer(showing(new UserNotifications()).create().start().resume());
        destroyBeforeTheAnswer(showing(NotificationDetails.newInstance(sent.get(0).get("id").toString(), "")).create().start().resume());
    }

    /** The manager of trip 3 sends a notification to its travellers. */
    private static void send(String type, String msg) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("msg", msg);
        // Checking the status here keeps later waits from polling for a message that was never
        // stored.
        assertEquals("success", call(params, "notifications", "sendTripNotification", "3").get("status"));
    }

    /**
     * Scans the current user's notifications and returns the "seen" field of the first row whose
     * msg matches, or null when none does.
     */
    private static String seen(String msg) {
        for (Map<String, Object> row : (List<Map<String, Object>>) call(null, "notifications", "getNotifications").get("notifications"))
            if (msg.equals(row.get("msg"))) return (String) row.get("seen");
        return null;
    }

    /**
     * The view holding the text may sit inside the row's layout. The loop climbs until its parent
     * is the list itself, and the cast expects that row's background to be a ColorDrawable.
     */
    private static int background(ListView list, String msg) {
        View row = find(list, msg);
        while (row.getParent() != list) row = (View) row.getParent();
        return ((ColorDrawable) row.getBackground()).getColor();
    }
}
