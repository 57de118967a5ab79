/*
 * Registration (SelectCountry -> RegisterFragment -> VerifyRegister) and UserSettings (language,
 * push switches, logout, register), through the app's own screens.
 */
package com.miravex.infocamp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.miravex.infocamp.fragment.RegisterFragment;
import com.miravex.infocamp.fragment.SelectCountry;
import com.miravex.infocamp.fragment.UserNotifications;
import com.miravex.infocamp.fragment.UserSettings;
import com.miravex.infocamp.fragment.VerifyRegister;
import com.miravex.infocamp.utils.Global;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// A phone's height, so that each form fits on the screen.
@Config(qualifiers = "w360dp-h740dp")
public class AccountTest extends AppTestBase {
    /**
     * Starts from a screen that only logged-in users can use, registers through the screens it
     * opens, and checks that the result sent back makes that screen reload with the user's own,
     * still empty, notifications.
     */
    @Test
    public void aGuestRegistersAndTheScreenThatAskedReloads() {
        ShowFragment asking = show(new UserNotifications());
        assertNotNull(find(screen(asking), "Please register to see this page"));
        tap(screen(asking), "Register");
        // Robolectric only records the intent of a started activity, so startNext builds the
        // ShowFragment from that intent, the way the system would.
        ShowFragment flow = startNext(asking);
        assertTrue(current(flow) instanceof SelectCountry);
        // Tapping the country shown by default opens a list dialog, and choose waits for its rows
        // before picking one.
        tap(screen(flow), "Bahrain");
        choose("Austria");
        tap(screen(flow), "Submit");
        // The mobile label carries the chosen country's dialling code, so "Mobile (43)" shows that
        // the choice of Austria reached the register form.
        idleUntil(() -> find(screen(flow), "Mobile (43)") != null);
        type(flow, "name", "Guest A");
        type(flow, "mobile", "39010002");
        toVerify(flow);

        // The lowest code that is sent, refused by the server unless it happens to be the one.
        String code = smsCodes.get("39010002");
        // Takes 100001, or 999998 when the real code is 100001, so that the wrong code always
        // differs from the real one and still lies strictly between 100000 and 999999, which the
        // next test shows are refused before any request.
        type(flow, "hash", code.equals("100001") ? "999998" : "100001");
        tap(screen(flow), "Submit");
        // This refusal comes from the server, so unlike the local ones it has to be waited for.
        idleUntil(() -> dialog() != null && find(dialog(), "Wrong verification code") != null);
        assertFalse(Global.getUser().logged_in);
        // Dismissing the alert matters because dialog() keeps returning the latest dialog for as
        // long as it is showing.
        tap(dialog(), "OK");
        type(flow, "hash", code);
        tap(screen(flow), "Submit");
        idleUntil(flow::isFinishing);
        assertTrue(Global.getUser().logged_in);
        assertEquals("Guest A", Global.getUser().name);
        // Robolectric delivers no activity results, so the flow's result code is passed by hand to
        // the activity that started it.
        shadowOf(asking).receiveResult(flow.getIntent(), shadowOf(flow).getResultCode(), null);
        idleUntil(() -> find(screen(asking), "You don't have any notifications yet") != null);
    }

    @Test
    public void refusalsShowTheServersErrorsAndCodesOutOfRangeAreNotSent() {
        // Opens the form straight away with the country code 973. It has no name, and the
        // two-digit mobile is too short.
        ShowFragment flow = show(RegisterFragment.newInstance("973"));
        type(flow, "mobile", "12");
        screen(flow).findViewWithTag("submit").performClick();
        // Both problems are reported together in one alert, separated by a newline.
        idleUntil(() -> dialog() != null && find(dialog(), "Please enter your name\nPlease enter a valid mobile number") != null);
        type(flow, "name", "Guest B");
        type(flow, "mobile", "39010003");
        toVerify(flow);
        // No idleUntil is used here, so the alert must already be showing when the click returns.
        // The code is passed as the assertion message, so a failure names the value that got
        // through.
        for (String code : new String[]{"", "100000", "999999"}) {
            type(flow, "hash", code);
            tap(screen(flow), "Submit");
            // Refused at once, without a server answer.
            assertNotNull(code, find(dialog(), "Wrong verification code"));
            tap(dialog(), "OK");
        }
    }

    @Test
    public void settingsSwitchTheLanguageAndThePushOptions() {
        MainActivity home = startMain();
        tapGrid(home, "Settings");
        idleUntil(() -> current(home) instanceof UserSettings && screen(home).findViewWithTag("lang") != null);
        // The language row shows no plain label that tap could find, so it is clicked through its
        // tag.
        screen(home).findViewWithTag("lang").performClick();
        choose("العربية");
        idleUntil(() -> find(screen(home), "لغة التطبيق") != null);
        // Switching to Arabic also mirrors the layout, and the title and the notifications menu
        // item are translated.
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen(home).getLayoutDirection());
        assertEquals("إنفوكامب", home.getTitle().toString());
        assertEquals("الإشعارات", Global.menu.findItem(R.id.action_notifications).getTitle().toString());
        // The OneSignal flags are static and English is what the other tests look for, so both are
        // put back even when an assertion fails.
        try {
            // The three switches start on, which is the state the finally block restores, so one
            // click each turns all three off.
            for (String key : new String[]{"notifi", "sound", "vibrate"})
                screen(home).findViewWithTag(key).performClick();
            assertFalse(OneSignal.subscribed || OneSignal.soundEnabled || OneSignal.vibrateEnabled);
            screen(home).findViewWithTag("notifi").performClick();
            assertTrue(OneSignal.subscribed);
        } finally {
            OneSignal.subscribed = OneSignal.soundEnabled = OneSignal.vibrateEnabled = true;
            App.toggleLanguage(home, "en");
        }
    }

    @Test
    public void settingsLogOutAfterAskingAndOfferRegistration() {
        login("39010004");
        String session = Global.getUser().session;
        // Checks that the server accepts the session beforehand, so that a refusal later can only
        // come from the logout.
        assertFalse(refused(session));
        MainActivity home = startMain();
        tapGrid(home, "Settings");
        idleUntil(() -> find(screen(home), "Log Out") != null);
        tap(screen(home), "Log Out");
        assertNotNull(find(dialog(), "Are you sure you want to log out?"));
        // Answering No must close the dialog and keep the user logged in.
        tap(dialog(), "No");
        idleUntil(() -> dialog() == null);
        assertTrue(Global.getUser().logged_in);
        tap(screen(home), "Log Out");
        tap(dialog(), "Yes");
        // Waits for both effects of Yes: the server refuses the old session, and the settings
        // screen offers Register in place of Log Out.
        idleUntil(() -> refused(session) && find(screen(home), "Register") != null);
        assertFalse(Global.getUser().logged_in);

        tap(screen(home), "Register");
        Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SelectCountry.class.getName(), next.getStringExtra("className"));
        // Logs in behind the screen before handing it RESULT_OK, so the reload it triggers finds a
        // logged-in user and shows Log Out again.
        login("39010004");
        shadowOf(home).receiveResult(next, Activity.RESULT_OK, null);
        idleUntil(() -> find(screen(home), "Log Out") != null);
    }

    /** Picks a row of the list dialog that shows, once it is laid out. */
    private static void choose(String row) {
        idleUntil(() -> dialog() != null && find(dialog(), row) != null);
        tap(dialog(), row);
    }

    /**
     * Sets the text directly on the view tagged with key, without typing through a keyboard.
     */
    private static void type(Activity activity, String key, String text) {
        ((TextView) screen(activity).findViewWithTag(key)).setText(text);
    }

    private static void toVerify(ShowFragment flow) {
        screen(flow).findViewWithTag("submit").performClick();
        idleUntil(() -> current(flow) instanceof VerifyRegister && screen(flow).findViewWithTag("hash") != null);
    }

    /** Whether the server refuses a call made with this session. */
    private static boolean refused(String session) {
        // The account 115 query makes the server check the session. With the "\\A" delimiter,
        // next() returns the whole response body in one piece.
        try (Scanner in = new Scanner(new URL(Global.InfocampApiUrl + "/notifications/getNotifications?account=115&session=" + session).openStream())) {
            return in.useDelimiter("\\A").next().contains("\"error\"");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
