/*
 * The start screen and the main menu: MainActivity shows the dashboard, its grid comes from the
 * server, a grid tap opens the item's screen, Back from it shows the dashboard again, and the menu
 * opens notifications and chat. The progress goes when the grid answers, even empty, and a
 * dashboard destroyed before its answers ignores them.
 */
package com.miravex.infocamp;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.loopj.android.http.RequestParams;
import com.miravex.infocamp.fragment.ChatList;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.fragment.UserNotifications;
import com.miravex.infocamp.fragment.UserSettings;
import com.miravex.infocamp.fragment.travel.SpringDashboard;
import com.miravex.infocamp.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts MainActivity fresh and drives it through taps, reading state from the screen
 * and from Global.
 */
public class HomeTest extends AppTestBase {
    @Test
    public void startShowsTheDashboardWithTheServersGrid() {
        MainActivity activity = startMain();
        assertTrue(current(activity) instanceof SpringDashboard);
        // The grid fills only when the server answers, so the test waits for its first child.
        idleUntil(() -> ((GridView) activity.findViewById(R.id.mainGrid)).getChildCount() > 0);
        assertTrue(text(screen(activity)).contains("Tour guides"));
        // The seed names all four social accounts.
        idleUntil(() -> activity.findViewById(R.id.youtube).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.facebook, R.id.instagram, R.id.snapchat})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void aDestroyedDashboardIgnoresItsAnswersAndAnEmptyGridStillEndsTheProgress() throws Exception {
        // The dashboard's answers are held until it is gone.
        Dialog[] shown = new Dialog[1];
        // While the answers are held, the activity shows its progress dialog and is destroyed.
        // When the answers arrive afterwards, that dialog must still hide, and nothing may touch
        // the destroyed screen.
        holdingTheAnswers(() -> {
            ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
            idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            shown[0] = ShadowDialog.getLatestDialog();
            assertTrue(shown[0].isShowing());
            left.pause().stop().destroy();
        });
        Dialog hud = shown[0];
        idleUntil(() -> !hud.isShowing());

        // put hands back the seeded grid, which the finally block writes back so that later tests
        // see the full grid again.
        Object grid = seed().put("grid", new ArrayList<>());
        try {
            startMain();
            // The new start's progress dialog is a different one from the earlier one; it ends
            // hidden even though the grid is empty.
            idleUntil(() -> ShadowDialog.getLatestDialog() != hud && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            seed().put("grid", grid);
        }
    }

    @Test
    public void aNewsSlideOpensItsPage() {
        MainActivity activity = startMain();
        // The slider keeps its slides in its first child; there are two once the news has loaded.
        ViewGroup slides = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.imageSlider)).getChildAt(0);
        idleUntil(() -> slides.getChildCount() == 2);
        slides.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Tapping a slide starts the Webview activity; its HTML is loaded as data, not from a URL.
        assertEquals(Webview.class.getName(), next.getComponent().getClassName());
        Webview page = Robolectric.buildActivity(Webview.class, next).setup().get();
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Summer trips are open"));
    }

    @Test
    public void eachGridItemOpensItsScreen() {
        // Label and expected fragment class. "My requests" and "Receipts" both open Requests and
        // are told apart by the type in FragmentBase's data.
        String[][] items = {{"Trips", "TripsCategories"}, {"Open trips", "TripsHome"}, {"My trips", "MyTripsTab"},
                {"Manage trips", "TripsManageTab"}, {"Tour guides", "Guides"}, {"Trip request", "TripRequest"},
                {"Visa request", "VisaRequest"}, {"My requests", "Requests"}, {"Receipts", "Requests"},
                {"Notifications", "UserNotifications"}, {"Settings", "UserSettings"}};
        for (String[] item : items) {
            // A new MainActivity is started for each item, so every tap starts from the dashboard.
            MainActivity activity = startMain();
            tapGrid(activity, item[0]);
            idleUntil(() -> current(activity).getClass().getSimpleName().equals(item[1]) && current(activity).isResumed());
            // The grid label is passed to the screen as its "title" argument.
            assertEquals(item[0], current(activity).getArguments().getString("title"));
            if (item[0].equals("Receipts")) assertEquals("receipts", FragmentBase.getData().get("type"));
        }
    }

    @Test
    public void backFromAGridScreenShowsTheDashboardAndOnTheDashboardLeaves() {
        MainActivity activity = startMain();
        tapGrid(activity, "Settings");
        idleUntil(() -> current(activity) instanceof UserSettings);
        // The first Back returns from the grid screen to the dashboard without finishing; the
        // second finishes the activity.
        activity.onBackPressed();
        assertTrue(current(activity) instanceof SpringDashboard);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMenuShowsTheUnreadBadgeAndOpensNotificationsAndChat() {
        login("39010001");
        RequestParams params = new RequestParams();
        params.put("rsource", "app_trip_request");
        for (String[] field : new String[][]{{"from", "1"}, {"to1", "2"}, {"adults", "2"}, {"leaving_on", "01-01-2040"}, {"returning_on", "09-01-2040"}})
            params.put("rdetails[" + field[0] + "]", field[1]);
        // A trip request is sent through the API first. After the notifications screen opens, the
        // badge count reaches "1".
        assertEquals("success", call(params, "requests", "sendRequest").get("status"));

        // The count is reset so that the first menu shows no badge.
        Global.badgeCount = "0";
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(hasBadge());
        tap(home.get().findViewById(R.id.action_bar), "Notifications");
        ShowFragment list = startNext(home.get());
        assertTrue(current(list) instanceof UserNotifications);
        idleUntil(() -> "1".equals(Global.badgeCount));
        // Pause and resume make the menu read the new count.
        home.pause().resume();
        assertTrue(hasBadge());

        tap(home.get().findViewById(R.id.action_bar), "Chat");
        // The menu's Chat item opens ChatList.
        assertTrue(current(startNext(home.get())) instanceof ChatList);
    }

    /**
     * The badge is an ImageSpan inside the notifications item's title, so a title without such a
     * span means no badge. Global.menu is the menu shown last.
     */
    private static boolean hasBadge() {
        CharSequence title = Global.menu.findItem(R.id.action_notifications).getTitle();
        return title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(), ImageSpan.class).length > 0;
    }
}
