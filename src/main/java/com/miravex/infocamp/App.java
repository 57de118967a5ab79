/*
 * The application: it holds the one API client, the user's preferences and the chosen language
 * ("en" or "ar", kept in preferences), the faces used for text, and the unread notifications
 * count shown on the home menu. It starts the push service, whose tapped notifications open
 * their screen. No analytics library is part of the app, so the analytics calls are written to
 * the log.
 */
package com.miravex.infocamp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.miravex.infocamp.utils.API;
import com.miravex.infocamp.utils.Global;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

public class App extends Application {
    private static final String TAG = "Infocamp";
    private static App instance;
    private static API api;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        OneSignal.startInit(this).setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenResult result) {
                openPush(result.notification.payload.additionalData);
            }
        }).init();
    }

    /**
     * Opens the screen that a tapped push names (its data as Global.parseJsonData reads it) in
     * ShowFragment, as FragmentBase.startFragment does; a push with no known screen opens nothing.
     */
    private void openPush(JSONObject data) {
        try {
            Map<String, Object> item = Global.parseJsonData(new JSONObject().put("data", data));
            Fragment fragment = item == null ? null : Global.getFragment(item);
            if (fragment == null)
                return;
            startActivity(new Intent(this, ShowFragment.class)
                    .putExtra("className", fragment.getClass().getName())
                    .putExtra("fragArgs", fragment.getArguments())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (JSONException e) {
            LogInfo("Push not opened: " + e);
        }
    }

    public static API getAPI() {
        if (api == null)
            api = new API();
        return api;
    }

    public static SharedPreferences userPreferences() {
        return instance.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static String getLang() {
        return userPreferences().getString("lang", "en");
    }

    public static boolean isEnglish() {
        return getLang().equals("en");
    }

    /**
     * Stores the language and applies it at once to the given context's resources and the
     * application's, with the matching layout direction on an activity's window. Activities
     * started later pick it up in attachBaseContext.
     */
    public static void toggleLanguage(Context context, String lang) {
        userPreferences().edit().putString("lang", lang).apply();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        applyLocale(context.getResources(), locale);
        applyLocale(instance.getResources(), locale);

        if (context instanceof Activity)
            ((Activity) context).getWindow().getDecorView()
                    .setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(locale));
    }

    private static void applyLocale(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        // setLocale also sets the layout direction of the configuration.
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // No font file is named anywhere, so the platform's faces are used.
    public static Typeface TypefaceBold(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface TypefaceLight(Context context) {
        return Typeface.DEFAULT;
    }

    public static CharSequence getFontStringBold(String text, Context context) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static CharSequence getFontStringBold(int res, Context context) {
        return getFontStringBold(context.getString(res), context);
    }

    public static void gaSendClick(String name) {
        Log.i(TAG, "analytics click: " + name);
    }

    public static void gaSendScreenName(String name) {
        Log.i(TAG, "analytics screen: " + name);
    }

    public static void LogInfo(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Keeps the unread notifications count for the home menu's badge; the menu redraws it when
     * it is next built (MainActivity.onCreateOptionsMenu) or the home shows again (onResume).
     */
    public void setBadgeCount(String count) {
        Global.badgeCount = count;
    }
}
