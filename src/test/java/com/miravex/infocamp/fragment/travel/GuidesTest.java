/*
 * Tour guides: the list, a guide's details (opened only when the server's rate setting allows
 * it) and its evaluation, which is sent, thanked and then listed, or refused and shown; the empty
 * state; rows that follow the setting and their own kind when recycled; screens destroyed while
 * their request is out.
 */
package com.miravex.infocamp.fragment.travel;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.miravex.infocamp.AppTestBase;
import com.miravex.infocamp.MainActivity;
import com.miravex.infocamp.R;
import com.miravex.infocamp.ShowFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The tall screen gives the lists room to lay out their rows.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class GuidesTest extends AppTestBase {

    @Test
    public void aGuideIsRatedThenTheCommentIsListed() throws Exception {
        login("39030020");
        MainActivity main = startMain();
        idleUntil(() -> find(screen(main), "Tour guides") != null);
        tap(screen(main), "Tour guides");
        // Rows only open once the rate setting reads "1", so the wait covers both the setting's
        // answer and the list's.
        idleUntil(() -> current(main) instanceof Guides && "1".equals(((Guides) current(main)).rateSetting)
                && find(screen(main), "Nino Beridze") != null);
        tap(screen(main), "Nino Beridze");
        idleUntil(() -> find(screen(main), "Friendly and on time.") != null);
        // A guide's details show the name, then the comments, then the rate row.
        assertTrue(text(screen(main)).contains("Nino Beridze\nFriendly and on time.\nRate this guide"));
        tap(screen(main), "Rate this guide");
        idleUntil(() -> current(main) instanceof GuideEvaluation);

        // Submitting with no rating is refused.
        tap(screen(main), "Submit Evaluation");
        assertTrue(dialogs().startsWith("Error"));
        ((RatingBar) screen(main).findViewWithTag("rating")).setRating(3);
        tap(screen(main), "Submit Evaluation");
        // A rating with no comment is still refused.
        assertTrue(dialogs().startsWith("Error"));
        ((EditText) screen(main).findViewWithTag("comment")).setText("Clear and kind.");
        // A refused evaluation is shown and keeps the screen.
        Object guides = seed().put("guides", new ArrayList<>());
        try {
            tap(screen(main), "Submit Evaluation");
            idleUntil(() -> dialog() != null && find(dialog(), "Unknown guide") != null);
        } finally {
            seed().put("guides", guides);
        }
        dialogs();
        assertTrue(current(main) instanceof GuideEvaluation);
        tap(screen(main), "Submit Evaluation");
        // An accepted evaluation returns to GuideDetails, which lists the new comment.
        idleUntil(() -> current(main) instanceof GuideDetails && find(screen(main), "Clear and kind.") != null);
        assertTrue(dialogs().contains("Thank you, your evaluation has been submitted successfully."));
    }

    @Test
    public void guidesOpenOnlyWhenRatingIsOnAndNoGuidesShowTheEmptyState() throws Exception {
        Map<String, Object> seed = seed();
        Object guides = seed.get("guides"), rate = seed.get("rate_guides");
        try {
            // With rate_guides "0", tapping a guide should not open its details.
            seed.put("rate_guides", "0");
            MainActivity main = startMain();
            idleUntil(() -> find(screen(main), "Tour guides") != null);
            Guides list = new Guides();
            list.rateSetting = "unknown"; // so that the server's answer is seen to arrive
            // commitNow puts the list in place at once, before the waits start.
            main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, list).commitNow();
            idleUntil(() -> "0".equals(list.rateSetting) && find(screen(main), "Nino Beridze") != null);
            tap(screen(main), "Nino Beridze");
            // A condition that is always true just runs the pending work, so a navigation caused
            // by the tap would have happened.
            idleUntil(() -> true);
            assertSame(list, current(main));
            // A setting that answers after the list still shows the rows' ratings.
            Guides late = new Guides();
            main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, late).commitNow();
            idleUntil(() -> find(screen(main), "Nino Beridze") != null);
            // The setting is changed and getGuiderRateSetting is called again by reflection, so
            // its answer arrives after the rows are shown.
            seed.put("rate_guides", "1");
            Method setting = Guides.class.getDeclaredMethod("getGuiderRateSetting");
            setting.setAccessible(true);
            setting.invoke(late);
            // The rows already shown then make their ratings visible.
            idleUntil(() -> "1".equals(late.rateSetting) && screen(main).findViewById(R.id.rating).getVisibility() == View.VISIBLE);

            // An empty guide list shows the empty state.
            seed.put("guides", new ArrayList<>());
            ShowFragment empty = show(new Guides());
            idleUntil(() -> text(screen(empty)).contains("Nothing Here\nNo guides available"));
        } finally {
            seed.put("guides", guides);
            seed.put("rate_guides", rate);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recycledCommentRowsShowTheirRatingUncentered() throws Exception {
        Map<String, Object> seeded = ((List<Map<String, Object>>) seed().get("guides")).get(0);
        Object comments = seeded.get("comments");
        List<Object> many = new ArrayList<>();
        // Sixty comments make the list long enough that its row views are recycled.
        for (int i = 0; i < 60; i++) {
            Map<String, Object> comment = new HashMap<>();
            comment.put("id", String.valueOf(9000 + i));
            comment.put("comment", "Comment " + i);
            comment.put("rate", "4");
            many.add(comment);
        }
        try {
            seeded.put("comments", many);
            Map<String, Object> guide = ((List<Map<String, Object>>) call(null, "travel", "getTourGuides").get("guides")).get(0);
            ListView list = show(GuideDetails.newInstance(guide)).findViewById(R.id.list);
            // 62 rows are the 60 comments plus two more, the last being the rate row.
            idleUntil(() -> list.getCount() == 62);
            // Jumps to the last row, the rate row.
            list.setSelection(61);
            idleUntil(() -> find(list, "Rate this guide") != null);
            // Scrolling up hands the rate row's view to a comment.
            for (int step = 0; step < 5; step++) list.scrollListBy(-100);
            assertNull(find(list, "Rate this guide"));
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Each visible row shows its rating, and none keeps the rate row's centred text.
                assertEquals(View.VISIBLE, row.findViewById(R.id.rating).getVisibility());
                assertNotEquals(View.TEXT_ALIGNMENT_CENTER, row.findViewById(R.id.comment).getTextAlignment());
            }
        } finally {
            seeded.put("comments", comments);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void screensDestroyedWhileTheirRequestIsOutIgnoreTheAnswer() throws Exception {
        login("39030021");
        Map<String, Object> seed = seed();
        Object guides = seed.get("guides");
        Map<String, Object> seeded = ((List<Map<String, Object>>) guides).get(0);
        // The comments are copied because the evaluation below may add to the live list, and the
        // copy is restored in finally.
        Object comments = new ArrayList<>((List<Object>) seeded.get("comments"));
        Map<String, Object> guide = ((List<Map<String, Object>>) call(null, "travel", "getTourGuides").get("guides")).get(0);
        try {
            // The details screen is destroyed while its load is out.
            destroyBeforeTheAnswer(showing(GuideDetails.newInstance(guide)).create().start().resume());
            ActivityController<ShowFragment> evaluation = showing(GuideEvaluation.newInstance(guide.get("id").toString())).setup();
            View form = screen(evaluation.get());
            ((RatingBar) form.findViewWithTag("rating")).setRating(4);
            ((EditText) form.findViewWithTag("comment")).setText("Gone before the thanks.");
            // The evaluation is filled and sent, then destroyed before its answer.
            tap(form, "Submit Evaluation");
            destroyBeforeTheAnswer(evaluation);
            // With guides emptied, the list's answer arrives after its screen is gone.
            seed.put("guides", new ArrayList<>());
            destroyBeforeTheAnswer(showing(new Guides()).create().start().resume());
        } finally {
            seed.put("guides", guides);
            seeded.put("comments", comments);
        }
    }
}
