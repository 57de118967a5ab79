/*
 * Base of the app's tests: the API stand-in server runs in-process on a free port, Global's URLs
 * point at it, and helpers do the system's part that Robolectric leaves out: idling the paused
 * main looper until an awaited state holds, starting ShowFragment from a recorded intent, and
 * reading or tapping what the screen shows.
 */
package com.miravex.infocamp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.miravex.infocamp.utils.API;
import com.miravex.infocamp.utils.ApiHandler;
import com.miravex.infocamp.utils.Global;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;
    /** The last code that the server "sent" to each mobile, read from its log. */
    protected static final Map<String, String> smsCodes = new ConcurrentHashMap<>();

    @Before
    public void pointAtServer() throws Exception {
        synchronized (AppTestBase.class) {
            if (server == null) {
                server = ApiServer.start(0);
                Logger.getLogger("server.ApiServer").addHandler(new Handler() {
                    @Override
                    public void publish(LogRecord record) {
                        Matcher m = Pattern.compile("SMS to (\\S+): (\\d+)").matcher(String.valueOf(record.getMessage()));
                        if (m.find()) smsCodes.put(m.group(1), m.group(2));
                    }

                    @Override
                    public void flush() {
                    }

                    @Override
                    public void close() {
                    }
                });
            }
        }
        Global.InfocampApiUrl = "http://127.0.0.1:" + server.port() + "/api";
        Global.InfocampBaseApiUrl = "http://127.0.0.1:" + server.port();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the ShowFragment that the activity asked for last, as the system would. */
    public static ShowFragment startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(ShowFragment.class, intent).setup().get();
    }

    /** Shows a fragment in ShowFragment, as FragmentBase.startFragment does. */
    public static ShowFragment show(Fragment fragment) {
        return showing(fragment).setup().get();
    }

    /** The ShowFragment of show, not yet created: the test drives its life. */
    public static ActivityController<ShowFragment> showing(Fragment fragment) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShowFragment.class);
        intent.putExtra("className", fragment.getClass().getName());
        if (fragment.getArguments() != null) intent.putExtra("fragArgs", fragment.getArguments());
        return Robolectric.buildActivity(ShowFragment.class, intent);
    }

    /**
     * Destroys the screen, as leaving it does, while its request is out (no idling since it was
     * sent), then lets the answers come: the HUD that waits for it goes, and one more answer ends.
     */
    public static void destroyBeforeTheAnswer(ActivityController<?> screen) {
        Dialog hud = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        idleUntil(() -> hud == null || !hud.isShowing());
        call(null, "general", "showRateGuide");
    }

    public static Fragment current(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Registers and logs in a mobile through the API as the app does, and saves the login. */
    public static void login(String mobile) {
        final Map<String, Object>[] answer = new Map[1];
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("name", "Tester " + mobile);
        params.put("mobile", mobile);
        params.put("countryCode", "973");
        params.put("account", Global.InfocampAccountId);
        App.getAPI().reqURL(new String[]{"pub", "register"}, params, false, handler(answer));
        idleUntil(() -> answer[0] != null);
        answer[0] = null;
        params = new com.loopj.android.http.RequestParams();
        params.put("hash", smsCodes.get(mobile));
        params.put("account", Global.InfocampAccountId);
        params.put("app_name", "test");
        App.getAPI().reqURL(new String[]{"pub", "verify"}, params, false, handler(answer));
        idleUntil(() -> answer[0] != null);
        Global.saveLogin(answer[0]);
    }

    /** Ends the user's session on the server, as a logout elsewhere does; the app still holds it. */
    public static void endSession() {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("contact_id", Global.getUser().uid);
        assertEquals("success", call(params, "pub", "logout").get("status"));
    }

    private static ApiHandler handler(final Map<String, Object>[] answer) {
        return new ApiHandler() {
            @Override
            public void onFinish(Map<String, Object> result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(String error) {
                fail(error);
            }
        };
    }

    /** Every text that the views under root show, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null);
        return out;
    }

    public static String text(View root) {
        return String.join("\n", texts(root));
    }

    /** The first shown view under root whose text contains the given text. */
    public static View find(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, new ArrayList<>(), v -> v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text) && found.add(v));
        return found.isEmpty() ? null : found.get(0);
    }

    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) fail("no view shows \"" + text + "\" in:\n" + text(root));
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
            if (v.getParent() instanceof android.widget.AdapterView) break;
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
    }

    public static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    public static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    private interface Visitor {
        boolean visit(View v);
    }

    private static void collect(View v, List<String> out, Visitor visitor) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (visitor != null) visitor.visit(v);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out, visitor);
    }

    /** The server's answer to a GET (params null) or POST through the app's API client. */
    public static Map<String, Object> call(com.loopj.android.http.RequestParams params, String... parts) {
        final Map<String, Object>[] answer = new Map[1];
        if (params == null) App.getAPI().reqURL(parts, false, handler(answer));
        else App.getAPI().reqURL(parts, params, false, handler(answer));
        idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** The texts of the dialogs still showing (alerts, after the screen's own HUD); closes them. */
    public static String dialogs() {
        StringBuilder out = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) out.append(text(d.getWindow().getDecorView())).append('\n');
            d.dismiss();
        }
        return out.toString();
    }

    /**
     * Presses Back on the screen that was just asked for while the app's requests are held back,
     * and lets them go once the screen is gone: its answer then finds it gone.
     */
    public static void leaveBeforeTheAnswer(FragmentActivity activity) throws Exception {
        holdingTheAnswers(() -> {
            activity.getSupportFragmentManager().executePendingTransactions();
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        });
    }

    /** Runs leave while the app's API requests are held back, then lets them go and their answers come. */
    public static void holdingTheAnswers(Runnable leave) throws Exception {
        Field field = API.class.getDeclaredField("client");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(App.getAPI());
        ExecutorService pool = client.getThreadPool(), held = Executors.newSingleThreadExecutor();
        CountDownLatch gone = new CountDownLatch(1);
        held.submit(() -> {
            gone.await();
            return null;
        });
        client.setThreadPool(held);
        try {
            leave.run();
        } finally {
            client.setThreadPool(pool);
            gone.countDown();
        }
        held.shutdown();
        held.awaitTermination(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in server's live seed data: a test that changes it puts it back. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> seed() throws Exception {
        java.lang.reflect.Field f = ApiServer.class.getDeclaredField("seed");
        f.setAccessible(true);
        return (Map<String, Object>) f.get(server);
    }

    /** Taps the dashboard's grid cell with this title, scrolling the grid to it first. */
    public static void tapGrid(Activity activity, String title) {
        android.widget.GridView grid = activity.findViewById(R.id.mainGrid);
        idleUntil(() -> grid.getAdapter() != null);
        int position = 0;
        while (!title.equals(((Map<?, ?>) grid.getAdapter().getItem(position)).get(Global.getTitleKey("m_title"))))
            position++;
        final int at = position;
        grid.setSelection(at);
        idleUntil(() -> at >= grid.getFirstVisiblePosition() && at <= grid.getLastVisiblePosition());
        grid.performItemClick(grid.getChildAt(at - grid.getFirstVisiblePosition()), at, 0);
    }

    /**
     * Robolectric leaves the app's native library folder unset, where a device always has one;
     * Fresco.initialize (SoLoader) needs it.
     */
    @Before
    public void setNativeLibraryDir() {
        org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
    }
}
