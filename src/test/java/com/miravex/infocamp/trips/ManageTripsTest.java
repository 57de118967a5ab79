/*
 * Managing a trip as its seeded manager. Changes go to trip 2, whose travellers
 * 39040001 and 39040002 are seeded for these tests, or to rows that the tests add.
 */
package com.miravex.infocamp.trips;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.*;

import com.miravex.infocamp.*;
import com.miravex.infocamp.fragment.AdminNotifications;
import com.miravex.infocamp.fragment.UserNotifications;
import com.miravex.infocamp.fragment.travel.*;
import com.miravex.infocamp.utils.Global;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests run as the seeded manager unless they call login with another mobile number. The server's
 * data carries over from one step to the next, so each check is relative to counts read before the
 * change or to rows the test added itself.
 */
public class ManageTripsTest extends TripTestBase {
    /**
     * SENT is the list text of a notification of type "photos" with the message "New photos".
     * Picking spinner index 1 over the types passed in notifications() gives that type, and the
     * list shows it with the "Pictures: " prefix.
     */
    private static final String MANAGER = "33334444", RESEND = "Resend notification to travelers", SENT = "Pictures: New photos";
    /**
     * Manager screens take the trip as a map keyed "tid", while the traveller's gallery below is
     * given "tripId".
     */
    private static final Map<String, Object> TRIP2 = Collections.singletonMap("tid", "2");

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String key, String... parts) {
        // Any answer without a list under key gives a fresh empty list instead of null, so size()
        // reads 0 and get(n) fails with an index error rather than a null pointer.
        Object list = api(null, parts).get(key);
        return list instanceof List ? (List<Map<String, Object>>) list : new ArrayList<>();
    }

    private static Button button(View root, String text, int i) {
        // Only buttons in visible subtrees are counted, in tree order. With one such button per
        // program row, i = n reaches the n-th row, for example the row just added when n rows
        // existed before.
        return all(root, Button.class).stream().filter(b -> b.getText().toString().equals(text)).collect(Collectors.toList()).get(i);
    }

    private static ShowFragment gallery(boolean manager) {
        // For a traveller the trip id goes into a mutable HashMap rather than the immutable TRIP2.
        return show(manager ? TripGallery.newInstance(TRIP2, "") : MyTripGallery.newInstance(new HashMap<>(Collections.singletonMap("tripId", "2")), ""));
    }

    private static View notifications() {
        // The order of this list decides the spinner positions: index 0 is evaluation, 1 photos, 2
        // general.
        return screen(show(AdminNotifications.newInstance("2", "", new ArrayList<>(asList("evaluation", "photos", "general")))));
    }

    @Test
    public void manageTabsOpenATripWhoseCardsShowTheCountsAndOpenTheirScreens() {
        // The manager's upcoming tab lists both trips, dated 30 and 60 days from today in the DAY
        // pattern. The archived tab holds the one 80 days back.
        MainActivity a = open(MANAGER, "Manage trips", TRIP1);
        FragmentStatePagerAdapter tabs = (FragmentStatePagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
        assertEquals(asList(TRIP1, day(30, DAY), "Tbilisi and Batumi", day(60, DAY)), texts(tabs.getItem(0).getView()));
        assertEquals(asList("Kuala Lumpur and Langkawi", day(-80, DAY)), texts(tabs.getItem(1).getView()));
        tap(screen(a), TRIP1);
        // A manager's trip has four cards, Travelers and Notifications included, each badge
        // drawing its count.
        await("Trip Program=2 Travelers=2 Pictures=3 Notifications=0", () -> badges(a.findViewById(R.id.trip_grid_view)));
        Class<?>[] screens = {TripProgram.class, TripTravelers.class, TripGallery.class, AdminNotifications.class};
        for (int i = 0; i < 4; i++) {
            // The grid is read again on each pass, after the previous back press, and card i is
            // clicked by its position.
            GridView grid = a.findViewById(R.id.trip_grid_view);
            grid.performItemClick(grid.getChildAt(i), i, i);
            await(screens[i], () -> current(a).getClass());
            a.onBackPressed();
            await(TripManage.class, () -> current(a).getClass());
        }
    }

    @Test
    public void programRowsAreAddedEditedWithTheirDaysAndDeleted() {
        login(MANAGER);
        // n is the number of program rows before the add, so the new row is expected at index n
        // and shown as "Destination #(n+1)".
        int n = rows("trip_program", "trips", "tripProgram", "2").size();
        ShowFragment s = show(TripProgram.newInstance(TRIP2, ""));
        View v = screen(s);
        shows(v, "Add Program");
        tap(v, "Add Program");
        shows(v, "Submit");
        tap(v, "Submit");
        // An empty submit lists one message for each of the four unpicked fields in a single
        // dialog, each ending in a newline.
        assertEquals("Please select the country\nPlease select the destination\nPlease select the number of days\n"
                + "Please select the number of nights\n", text(dialog().findViewById(android.R.id.message)));
        choose("OK");
        pick(v, "country", "Azerbaijan");
        pick(v, "destination", "Baku");
        pick(v, "days", "2");
        pick(v, "no_of_nights", "1");
        tap(v, "Submit");
        shows(v, "Destination #" + (n + 1));
        // This assumes the server returns the new row last, at index n.
        String id = rows("trip_program", "trips", "tripProgram", "2").get(n).get("id").toString();
        // A field tagged with a row id saves on its own, without Submit; the toast confirms it.
        pick(v, "days[" + id + "]", "3");
        await("The record has been updated", ShadowToast::getTextOfLatestToast);
        // The stored row now holds days=3 beside the country, destination and nights picked
        // before.
        assertTrue(rows("trip_program", "trips", "tripProgram", "2").get(n).toString().contains("country=5, destination=7, days=3, no_nights=1"));
        // Its days' descriptions and meals go as one map, the meals as 1/2/4 flags.
        button(v, "Destination Details", n).performClick();
        ShowFragment d = startNext(s);
        shows(screen(d), "Day #3");
        List<Map<String, Object>> days = rows("program_days", "trips", "getProgramDays", id);
        ((EditText) screen(d).findViewWithTag("description[" + days.get(0).get("id") + "]")).setText("Old town walk");
        pick(screen(d), "meals[" + days.get(0).get("id") + "]", "Dinner");
        pick(screen(d), "meals[" + days.get(1).get("id") + "]", "Breakfast");
        tap(screen(d), "Submit");
        // A successful submit closes the details screen. The late screen below is checked for the
        // opposite.
        await(true, d::isFinishing);
        // Day 3 is untouched and keeps yes/no/no. Picking a meal flips its flag: Dinner turns
        // dinner on for day 1, and Breakfast turns breakfast off for day 2. Days 2 and 3 have
        // empty descriptions, which is why each of their entries starts with a space.
        assertEquals("Old town walk yesnoyes, nonono, yesnono", rows("program_days", "trips", "getProgramDays", id).stream()
                .map(m -> m.get("description") + " " + m.get("breakfast") + m.get("lunch") + m.get("dinner")).collect(Collectors.joining(",")));
        // Days whose screen is destroyed before they arrive are ignored.
        destroyBeforeTheAnswer(showing(DestinationDetails.newInstance(id, "")).create().start().resume());
        // Days still open on a program deleted meanwhile are refused, and their screen stays.
        button(v, "Destination Details", n).performClick();
        ShowFragment late = startNext(s);
        shows(screen(late), "Day #3");
        // The row is deleted while the late details screen still holds its days, and n is
        // unchanged since the add.
        button(v, "Delete", n).performClick();
        choose("Yes");
        await(null, () -> find(v, "Destination #" + (n + 1)));
        assertEquals(n, rows("trip_program", "trips", "tripProgram", "2").size());
        tap(screen(late), "Submit");
        await(true, () -> dialog() != null && find(dialog(), "Unknown program") != null);
        choose("OK");
        // A refused submit leaves the screen open.
        assertFalse(late.isFinishing());
    }

    @Test
    public void programChangesThatTheServerRefusesShowAnErrorAndKeepTheForm() {
        login(MANAGER);
        View v = screen(show(TripProgram.newInstance(TRIP2, "")));
        shows(v, "Add Program");
        // The first existing row of trip 2 is edited, so no new row is needed.
        String id = rows("trip_program", "trips", "tripProgram", "2").get(0).get("id").toString();
        // The session ends elsewhere meanwhile, so the server refuses the changes.
        api(new String[]{"contact_id", Global.getUser().uid}, "pub", "logout");
        pick(v, "days[" + id + "]", "3");
        await(true, () -> dialog() != null && find(dialog(), "Something went wrong") != null);
        // No toast appears, unlike the successful edit in the test above.
        assertNull(ShadowToast.getTextOfLatestToast());
        choose("OK");
        tap(v, "Add Program");
        shows(v, "Submit");
        pick(v, "country", "Azerbaijan");
        pick(v, "destination", "Baku");
        pick(v, "days", "2");
        pick(v, "no_of_nights", "1");
        tap(v, "Submit");
        await(true, () -> dialog() != null && find(dialog(), "Something went wrong") != null);
        choose("OK");
        // After the refused add the form is still open with its Submit button.
        assertNotNull(find(v, "Submit"));
    }

    @Test
    public void ratingSwitchReloadsTheFormWithResendOnlyWhileRatingIsAllowed() {
        login(MANAGER);
        // Rating is switched off on the server first, so the form opens without the resend button
        // whatever earlier tests left.
        api(new String[]{"can_rate", "0"}, "trips", "sendNotificationToTravelers", "2");
        // The count is read after that call, so any notifications it sends are already included.
        int sent = rows("notifications", "notifications", "getTripNotifications", "2").size();
        View v = screen(show(TripProgram.newInstance(TRIP2, "")));
        shows(v, "Add Program");
        assertNull(find(v, RESEND));
        v.findViewWithTag("send_notification_to_travelers").performClick();
        shows(v, RESEND);
        tap(v, RESEND);
        // One resend adds two notifications, one for each of trip 2's two seeded travellers.
        await(sent + 2, () -> rows("notifications", "notifications", "getTripNotifications", "2").size());
        v.findViewWithTag("send_notification_to_travelers").performClick();
        await(null, () -> find(v, RESEND));
    }

    @Test
    public void tripRatingsListTheCommentsOrSayThereAreNone() {
        login(MANAGER);
        // Trip 3 has a rating with a comment. Trip 1, opened directly below, has none.
        ShowFragment s = show(TripProgram.newInstance(Collections.singletonMap("tid", "3"), ""));
        shows(screen(s), "Trip Ratings");
        tap(screen(s), "Trip Ratings");
        shows(screen(s), "Omar Hasan");
        assertTrue(texts(s.findViewById(R.id.list)).contains("Well organised, great hotels."));
        shows(screen(show(TripRatings.newInstance("1", ""))), "No ratings available");
        // The server refuses them to a traveller.
        login("39040001");
        shows(screen(show(TripRatings.newInstance("2", ""))), "Something went wrong");
    }

    @Test
    public void leavingAScreenBeforeItsAnswerArrivesCrashesNothing() throws Exception {
        login(MANAGER);
        // The test passes if no exception is thrown while leaving the Travelers, Trip Program and
        // Trip Ratings screens before their answers.
        MainActivity a = startMain();
        reopen(a, "Manage trips");
        reopen(a, TRIP1);
        for (String card : asList("Travelers", "Trip Program")) {
            leave(a, card);
        }
        shows(screen(a), "Trip Program");
        tap(screen(a), "Trip Program");
        leave(a, "Trip Ratings");
    }

    @Test
    public void travelersAreListedFilteredAndCalledOrMessaged() throws Exception {
        login(MANAGER);
        // The list can't be had: an error shows, and searching has nothing to filter.
        Global.InfocampApiUrl += "/gone";
        // With the base URL broken, the load fails and an error dialog shows, which choose
        // dismisses. Opening search and typing must then not throw on the empty list.
        ShowFragment failed = show(TripTravelers.newInstance("2", ""));
        choose("OK");
        all(screen(failed), ActionMenuItemView.class).get(0).performClick();
        all(screen(failed), SearchView.class).get(0).setQuery("yus", false);
        pointAtServer();
        ShowFragment s = show(TripTravelers.newInstance("2", ""));
        ListView list = s.findViewById(R.id.list);
        // Each traveller shows as a name followed by its number, in this order.
        await(asList("Huda Salman", "+97339040001", "Yusuf Karim", "+97339040002"), () -> texts(list));
        all(screen(s), ActionMenuItemView.class).get(0).performClick();
        SearchView search = all(screen(s), SearchView.class).get(0);
        search.setQuery("yus", false);
        // The query matches names regardless of case, so "yus" finds "Yusuf".
        await(asList("Yusuf Karim", "+97339040002"), () -> texts(list));
        search.setQuery("0001", false);
        // It also matches part of the number.
        await(asList("Huda Salman", "+97339040001"), () -> texts(list));
        tap(list, "Huda Salman");
        choose("Call");
        ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // The permission request goes out as a started activity with this action, before any call
        // is made.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(s).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // 0 is PackageManager.PERMISSION_GRANTED. With it, the pending call goes ahead to the
        // tapped number.
        s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        Intent call = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+97339040001", call.getAction() + " " + call.getDataString());
        tap(list, "Huda Salman");
        choose("WhatsApp");
        Intent message = shadowOf(s).getNextStartedActivity();
        assertEquals("com.whatsapp 97339040001@s.whatsapp.net", message.getPackage() + " " + message.getStringExtra("jid"));
        // A cancelled ask gives no results, which counts as denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        ShowFragment again = show(TripTravelers.newInstance("2", ""));
        shows(screen(again), "Huda Salman");
        tap(again.findViewById(R.id.list), "Huda Salman");
        choose("Call");
        again.onRequestPermissionsResult(shadowOf(again).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadedPhotoIsListedForTheManagerAndTheTraveller() throws Exception {
        login("39040002");
        // Trip 2 starts with no pictures, so the one upload below is the only photo either user
        // sees.
        shows(screen(gallery(false)), "No pictures have been uploaded yet");
        login(MANAGER);
        ShowFragment s = gallery(true);
        shows(screen(s), "Upload Photo");
        tap(screen(s), "Upload Photo");
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 by 48 PNG is made in memory and served as the content behind a made-up URI, which
        // is then returned as the picked file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri photo = Uri.parse("content://test/photo");
        shadowOf(s.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        await(1, () -> ((RecyclerView) s.findViewById(R.id.rv_photos)).getChildCount());
        // MyHttpEntity's listener took the percent shown from 0 to 100.
        assertEquals("Uploading… 100%", ((TextView) s.findViewById(R.id.upload_percent)).getText().toString());
        login("39040002");
        ShowFragment after = gallery(false);
        // The traveller's own gallery of trip 2 now lists that same single photo.
        await(1, () -> ((RecyclerView) after.findViewById(R.id.rv_photos)).getChildCount());
    }

    @Test
    public void sentNotificationReachesTheTravellersAndShowsWhoReadIt() {
        login(MANAGER);
        View v = notifications();
        tap(v, "Send");
        // Sending an empty message only shows a dialog.
        assertNotNull(find(dialog(), "Please write a message"));
        choose("OK");
        ((Spinner) v.findViewById(R.id.notification_type)).setSelection(1);
        ((EditText) v.findViewById(R.id.notification_msg)).setText("New photos");
        tap(v, "Send");
        shows(v.findViewById(R.id.list), SENT);
        login("39040001");
        ShowFragment u = show(new UserNotifications());
        shows(screen(u), "New photos");
        tap(screen(u), "New photos");
        // Tapping a photos notification opens the traveller's gallery, and the server then marks
        // it seen.
        await(MyTripGallery.class, () -> current(u).getClass());
        await(true, () -> rows("notifications", "notifications", "getNotifications").stream()
                .anyMatch(m -> m.get("msg").equals("New photos") && m.get("seen").equals("yes")));
        login(MANAGER);
        View d = notifications();
        shows(d, SENT);
        tap(d.findViewById(R.id.list), SENT);
        shows(d, "Delivered but not read");
        List<String> shown = texts(d.findViewById(R.id.list));
        // Huda Salman opened it, so she is listed under "Read by". Yusuf Karim never did, so he is
        // listed under "Delivered but not read" with "-" after his number.
        assertEquals(asList("Read by", "Huda Salman", "+97339040001"), shown.subList(0, 3));
        assertEquals(asList("Delivered but not read", "Yusuf Karim", "+97339040002", "-"), shown.subList(4, 8));
    }
}
