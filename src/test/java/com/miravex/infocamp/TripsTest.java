/*
 * Browsing trips: the dashboard's "Trips" lists the categories, a category its trips and a trip
 * its details; "Open trips" shows the open trips the same way, with titles hidden when the app
 * setting says so and a cover on the trips that have no seats left.
 */
package com.miravex.infocamp;

import android.view.View;
import android.widget.ListView;

import com.miravex.infocamp.fragment.travel.TripsDetails;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The narrow, tall screen gives the lists room to lay out their rows.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class TripsTest extends AppTestBase {

    /**
     * "Open trips" showing means the dashboard grid has been built, so gridItem can be tapped.
     */
    static MainActivity open(String gridItem) {
        MainActivity main = startMain();
        idleUntil(() -> find(screen(main), "Open trips") != null);
        tap(screen(main), gridItem);
        return main;
    }

    @Test
    public void aCategoryOpensItsTripsAndATripItsDetails() {
        MainActivity main = open("Trips");
        idleUntil(() -> find(screen(main), "Summer trips") != null);
        String shown = text(screen(main));
        // Each category shows its title with a count line under it.
        assertTrue(shown, shown.contains("Summer trips\n2 trips\nFamily trips\n1 trips"));
        assertFalse(shown.contains("Asia"));
        tap(screen(main), "Summer trips");
        idleUntil(() -> find(screen(main), "Tbilisi and Batumi") != null);
        assertTrue(text(screen(main)).contains("Istanbul and Trabzon"));
        tap(screen(main), "Tbilisi and Batumi");
        idleUntil(() -> current(main) instanceof TripsDetails);
        shown = text(screen(main));
        // Details list the travelling method and the adult price with three decimals.
        assertTrue(shown, shown.contains("Traveling Method\nFlight") && shown.contains("Adult\nBHD 380.000"));
        // Trip 2 has free seats here, so booking is allowed.
        assertTrue(main.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void openTripsHideTitlesWhenTheSettingSaysNoAndCoverFullTrips() throws Exception {
        login("39030010");
        // seed() gives the server's data, and changes to it are undone in finally.
        Map<String, Object> settings = (Map<String, Object>) seed().get("settings");
        // Holding all of trip 2's seats makes it full.
        String held = BookingTest.hold("2", (int) BookingTest.seats("2"), 380);
        settings.put("show_trips_titles", "no");
        try {
            MainActivity main = open("Open trips");
            // Waits for both open trips to be shown as rows.
            idleUntil(() -> main.findViewById(R.id.list) != null && ((ListView) main.findViewById(R.id.list)).getChildCount() == 2);
            ListView list = main.findViewById(R.id.list);
            assertFalse(text(screen(main)).contains("Istanbul"));
            int full = -1;
            for (int i = 0; i < 2; i++) {
                View row = list.getChildAt(i);
                // Rows are matched by tid. full is set before the check on the same row, so only
                // trip 2's row expects the no_seats cover.
                if (((Map<String, Object>) list.getItemAtPosition(i)).get("tid").equals("2")) full = i;
                assertEquals(full == i ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.no_seats).getVisibility());
                // With show_trips_titles "no", every row hides its title.
                assertEquals(View.INVISIBLE, row.findViewById(R.id.title).getVisibility());
            }
            list.performItemClick(list.getChildAt(full), full, list.getItemIdAtPosition(full));
            idleUntil(() -> current(main) instanceof TripsDetails);
            // A trip with no seats left cannot be booked.
            assertFalse(main.findViewById(R.id.btnSubmit).isEnabled());
        } finally {
            settings.put("show_trips_titles", "yes");
            // The held seats are released even when a check fails.
            call(null, "requests", "cancelPackageRequest", held);
        }
    }
}
