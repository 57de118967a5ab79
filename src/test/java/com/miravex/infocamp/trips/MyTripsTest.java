/*
 * A traveller's trips: the tabs, a trip's cards with their counts, its program and days,
 * the evaluation, and the photos.
 */
package com.miravex.infocamp.trips;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.miravex.infocamp.*;
import com.miravex.infocamp.fragment.travel.MyTripProgram;
import com.miravex.infocamp.utils.Global;

import org.junit.Test;

import java.util.Collections;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class MyTripsTest extends TripTestBase {
    /**
     * Logs in as a traveller of trip 1. The "Pictures" card shows once the trip screen is up.
     */
    private static MainActivity openTrip1() {
        MainActivity a = open("33335555", "My trips", TRIP1);
        tap(screen(a), TRIP1);
        shows(screen(a), "Pictures");
        return a;
    }

    @Test
    public void tabsListTheTripsAndATripShowsItsCounts() {
        MainActivity a = open("33335555", "My trips", TRIP1);
        // A traveller's tabs are labelled upcoming and archived.
        assertEquals(asList("Upcoming Trips", "Archived Trips"), texts(a.findViewById(R.id.tabs)));
        // The white labels stand on the action bar's colour.
        assertEquals(a.getResources().getColor(R.color.colorPrimary), ((android.graphics.drawable.ColorDrawable) a.findViewById(R.id.tabs).getBackground()).getColor());
        FragmentStatePagerAdapter tabs = (FragmentStatePagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
        // Unlike the manager's list, only trip 1 is upcoming for this traveller.
        assertEquals(asList(TRIP1, day(30, DAY)), texts(tabs.getItem(0).getView()));
        assertEquals(asList("Kuala Lumpur and Langkawi", day(-80, DAY)), texts(tabs.getItem(1).getView()));
        tap(screen(a), TRIP1);
        // A traveller's trip has only two cards, with no Travelers or Notifications.
        await("Trip Program=2 Pictures=3", () -> badges(a.findViewById(R.id.trip_grid_view)));
    }

    @Test
    public void programShowsTheNamesAndEachDaysMeals() {
        MainActivity a = openTrip1();
        tap(screen(a), "Trip Program");
        shows(screen(a), "Destination #2");
        // Trip 1 may not be rated: no evaluation button.
        assertEquals(asList("Destination #1", "Country", "Turkey", "Destination", "Istanbul", "No. of Days", "4", "No. of Nights", "4",
                "Destination Details", "Destination #2", "Country", "Turkey", "Destination", "Trabzon", "No. of Days", "4",
                "No. of Nights", "3", "Destination Details"), texts(a.findViewById(R.id.recyclerView)));
        // The first "Destination Details" belongs to Destination #1, Istanbul, 4 days.
        tap(screen(a), "Destination Details");
        View v = screen(startNext(a));
        shows(v, "Day #4");
        // Trip 1 starts 30 days from today, so its day 3 is dated 32 days ahead. Each day's
        // description and its meals are joined by "\r\n".
        assertTrue(texts(v).containsAll(asList("Day #3 - " + day(32, "dd-MM-yyyy"), "Bosphorus cruise\r\nBreakfast, Dinner")));
    }

    @Test
    public void galleryShowsThumbnailsInTwoColumnsAndATapOpensThatPhoto() {
        MainActivity a = openTrip1();
        tap(screen(a), "Pictures");
        await(3, () -> ((RecyclerView) a.findViewById(R.id.rv_photos)).getChildCount());
        RecyclerView grid = a.findViewById(R.id.rv_photos);
        await(true, () -> all(grid, ImageView.class).stream().allMatch(i -> i.getDrawable() instanceof BitmapDrawable));
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        // With two columns, photo 1 sits beside photo 0 and photo 2 starts the second row.
        assertTrue(grid.getChildAt(1).getLeft() > 0 && grid.getChildAt(2).getTop() > 0);
        grid.getChildAt(2).performClick();
        ViewPager viewer = all(dialog(), ViewPager.class).get(0);
        // The viewer opens at the tapped photo. The index is zero-based, so the third photo is
        // item 2 of 3.
        assertEquals("2 of 3", viewer.getCurrentItem() + " of " + viewer.getAdapter().getCount());
    }

    @Test
    public void leavingAScreenBeforeItsAnswerArrivesCrashesNothing() throws Exception {
        login("33335555");
        MainActivity a = startMain();
        reopen(a, "My trips");
        reopen(a, TRIP1);
        shows(screen(a), "Pictures");
        // The photos request fails.
        Global.InfocampApiUrl += "/gone";
        tap(screen(a), "Pictures");
        // The test passes if no exception is thrown when leaving before the failed photos answer
        // arrives.
        leaveBeforeTheAnswer(a);
    }

    /** Trip 2's travellers (seeded for these tests) may rate it once its manager allows it. */
    @Test
    public void evaluationOnlyWhileAllowedAndWithRatingAndComment() {
        login("33334444");
        // The manager allows rating on trip 2 before the traveller opens it.
        api(new String[]{"can_rate", "1"}, "trips", "sendNotificationToTravelers", "2");
        login("39040001");
        ShowFragment s = show(MyTripProgram.newInstance(Collections.singletonMap("tid", "2"), "Tbilisi and Batumi"));
        View v = screen(s);
        shows(v, "Trip Evaluation");
        tap(v, "Trip Evaluation");
        shows(v, "Submit Evaluation");
        // The first submit has neither a rating nor a comment.
        tap(v, "Submit Evaluation");
        ((RatingBar) v.findViewWithTag("rating")).setRating(4);
        tap(v, "Submit Evaluation");
        // Neither without rating nor without comment is it sent (the progress dialog would show).
        assertNull(dialog());
        ((EditText) v.findViewWithTag("comment")).setText("Lovely hotels");
        tap(v, "Submit Evaluation");
        await(true, () -> dialog() != null && find(dialog(), "Thank you, your evaluation has been submitted.") != null);
        choose("OK");
        // After a successful submit the program is shown again and the evaluation button is gone.
        shows(v, "Destination #2");
        assertNull(find(v, "Trip Evaluation"));
        tap(v, "Destination Details");
        View details = screen(startNext(s));
        shows(details, "Free day");
        // A day with no meals shows "-" in place of the meal list.
        assertEquals("Free day\r\n-", ((TextView) find(details, "Free day")).getText().toString());
        login("33334444");
        // The traveller's rating and comment appear among the comments the manager can read.
        assertTrue(api(null, "trips", "getTripRatings", "2").get("comments").toString().contains("comment=Lovely hotels, rate=4"));
    }
}
