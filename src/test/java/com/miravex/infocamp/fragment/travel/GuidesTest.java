/*
 * Tour guides: the list, a guide's details (opened only when the server's rate setting allows
 * it) and its evaluation, which is sent, thanked and then listed; the empty state.
 */
package com.miravex.infocamp.fragment.travel;

import android.widget.EditText;
import android.widget.RatingBar;

import com.miravex.infocamp.AppTestBase;
import com.miravex.infocamp.MainActivity;
import com.miravex.infocamp.R;
import com.miravex.infocamp.ShowFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w400dp-h2000dp")
public class GuidesTest extends AppTestBase {

    @Test
    public void aGuideIsRatedThenTheCommentIsListed() {
        login("39030020");
        MainActivity main = startMain();
        idleUntil(() -> find(screen(main), "Tour guides") != null);
        tap(screen(main), "Tour guides");
        idleUntil(() -> current(main) instanceof Guides && "1".equals(((Guides) current(main)).rateSetting)
                && find(screen(main), "Nino Beridze") != null);
        tap(screen(main), "Nino Beridze");
        idleUntil(() -> find(screen(main), "Friendly and on time.") != null);
        assertTrue(text(screen(main)).contains("Nino Beridze\nFriendly and on time.\nRate this guide"));
        tap(screen(main), "Rate this guide");
        idleUntil(() -> current(main) instanceof GuideEvaluation);

        tap(screen(main), "Submit Evaluation");
        assertTrue(dialogs().startsWith("Error"));
        ((RatingBar) screen(main).findViewWithTag("rating")).setRating(3);
        tap(screen(main), "Submit Evaluation");
        assertTrue(dialogs().startsWith("Error"));
        ((EditText) screen(main).findViewWithTag("comment")).setText("Clear and kind.");
        tap(screen(main), "Submit Evaluation");
        idleUntil(() -> current(main) instanceof GuideDetails && find(screen(main), "Clear and kind.") != null);
        assertTrue(dialogs().contains("Thank you, your evaluation has been submitted successfully."));
    }

    @Test
    public void guidesOpenOnlyWhenRatingIsOnAndNoGuidesShowTheEmptyState() throws Exception {
        Map<String, Object> seed = seed();
        Object guides = seed.get("guides"), rate = seed.get("rate_guides");
        try {
            seed.put("rate_guides", "0");
            MainActivity main = startMain();
            idleUntil(() -> find(screen(main), "Tour guides") != null);
            Guides list = new Guides();
            list.rateSetting = "unknown"; // so that the server's answer is seen to arrive
            main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, list).commitNow();
            idleUntil(() -> "0".equals(list.rateSetting) && find(screen(main), "Nino Beridze") != null);
            tap(screen(main), "Nino Beridze");
            idleUntil(() -> true);
            assertSame(list, current(main));

            seed.put("guides", new ArrayList<>());
            ShowFragment empty = show(new Guides());
            idleUntil(() -> text(screen(empty)).contains("Nothing Here\nNo guides available"));
        } finally {
            seed.put("guides", guides);
            seed.put("rate_guides", rate);
        }
    }
}
