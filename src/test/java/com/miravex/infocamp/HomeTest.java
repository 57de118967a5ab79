/*
 * The start screen and the main menu: MainActivity shows the dashboard, its grid comes from the
 * server, a grid tap opens the item's screen, and the menu opens notifications and chat.
 */
package com.miravex.infocamp;

import android.widget.GridView;

import com.miravex.infocamp.fragment.travel.SpringDashboard;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTestBase {
    @Test
    public void startShowsTheDashboardWithTheServersGrid() {
        MainActivity activity = startMain();
        assertTrue(current(activity) instanceof SpringDashboard);
        idleUntil(() -> ((GridView) activity.findViewById(R.id.mainGrid)).getChildCount() > 0);
        assertTrue(text(screen(activity)).contains("Tour guides"));
    }
}
