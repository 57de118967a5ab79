/*
 * Helpers of the trip tests, on a tall screen so that long forms show every row.
 */
package com.miravex.infocamp.trips;

import android.graphics.*;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.*;
import android.widget.*;

import com.loopj.android.http.RequestParams;
import com.miravex.infocamp.*;
import com.miravex.infocamp.utils.ApiHandler;

import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;

@Config(qualifiers = "h3000dp")
abstract class TripTestBase extends AppTestBase {
    static final String TRIP1 = "Istanbul and Trabzon", DAY = "EEE dd MMM yyyy";

    /** Logs in, starts the app, taps the dashboard item and waits for text. */
    static MainActivity open(String mobile, String item, String text) {
        login(mobile);
        MainActivity a = startMain();
        shows(screen(a), item);
        tap(screen(a), item);
        shows(screen(a), text);
        return a;
    }

    /** Taps text on the home screen and presses Back before the screen it opens has its answer. */
    static void leave(MainActivity a, String text) throws Exception {
        shows(screen(a), text);
        tap(screen(a), text);
        leaveBeforeTheAnswer(a);
    }

    /** As leave, then opens that screen again. */
    static void reopen(MainActivity a, String text) throws Exception {
        leave(a, text);
        shows(screen(a), text);
        tap(screen(a), text);
    }

    static void shows(View root, String text) {
        await(true, () -> find(root, text) != null);
    }

    static String day(int days, String pattern) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    /** Idles until actual gives expected; asserts it on a timeout. */
    static void await(Object expected, Supplier<Object> actual) {
        try {
            idleUntil(() -> Objects.equals(expected, actual.get()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
        }
    }

    /** The server's answer to the logged-in user, for the form fields "key", "value", ... */
    @SuppressWarnings("unchecked")
    static Map<String, Object> api(String[] form, String... parts) {
        Map<String, Object>[] answer = new Map[1];
        RequestParams params = new RequestParams();
        for (int i = 0; form != null && i < form.length; i += 2) params.put(form[i], form[i + 1]);
        App.getAPI().reqURL(parts, params, false, new ApiHandler() {
            public void onFinish(Map<String, Object> result) {
                answer[0] = result;
            }

            public void onFailure(String error) {
            }
        });
        idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** Each card's title and the number that its badge draws, e.g. "Pictures=3". */
    static String badges(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            Spanned badge = (Spanned) ((TextView) card.findViewById(R.id.trip_card_badge)).getText();
            badge.getSpans(0, 1, ImageSpan.class)[0].getDrawable().draw(new Canvas() {
                public void drawText(String text, float x, float y, Paint paint) {
                    out.add(((TextView) card.findViewById(R.id.trip_card_title)).getText() + "=" + text);
                }
            });
        }
        return String.join(" ", out);
    }

    /** The shown views of a type under root. */
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(root)) out.add((T) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Taps a form input (by its key), then the option in the dialog it opens. */
    static void pick(View root, String key, String option) {
        root.findViewWithTag(key).performClick();
        choose(option);
    }

    static void choose(String option) {
        await(true, () -> dialog() != null && find(dialog(), option) != null);
        tap(dialog(), option);
        idleUntil(() -> true);
    }
}
