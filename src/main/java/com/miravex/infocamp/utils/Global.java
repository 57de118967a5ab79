/*
 * Static helpers for the app. They keep the signed-in user in App.userPreferences(): saveLogin
 * writes the session, getUser reads it back with defaults, and logoutUser removes it. They map
 * view-controller names sent by the server to new fragment instances; getFragment takes a map
 * built by parseJsonData and passes its payload through FragmentBase's static setter. The rest
 * shows bold-font dialogs, checks connectivity, builds device identifiers, and formats dates,
 * phone numbers and money in the current app language.
 */
package com.miravex.infocamp.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nekocode.badge.BadgeDrawable;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.fragment.Chat;
import com.miravex.infocamp.fragment.FileViewer;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.fragment.Requests;
import com.miravex.infocamp.fragment.RequestsDetails;
import com.miravex.infocamp.fragment.UserNotifications;
import com.miravex.infocamp.fragment.UserSettings;
import com.miravex.infocamp.fragment.travel.Guides;
import com.miravex.infocamp.fragment.travel.MyTripEvaluation;
import com.miravex.infocamp.fragment.travel.MyTripGallery;
import com.miravex.infocamp.fragment.travel.MyTripsTab;
import com.miravex.infocamp.fragment.travel.SpringDashboard;
import com.miravex.infocamp.fragment.travel.TripRequest;
import com.miravex.infocamp.fragment.travel.Trips;
import com.miravex.infocamp.fragment.travel.TripsCategories;
import com.miravex.infocamp.fragment.travel.TripsHome;
import com.miravex.infocamp.fragment.travel.TripsManageTab;
import com.miravex.infocamp.fragment.travel.VisaRequest;
import com.miravex.infocamp.model.User;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; the public static fields below are shared, mutable state seen by every
 * caller in the process.
 */
public class Global {

    /**
     * Base for API requests; InfocampBaseApiUrl below is the same host without the api path and is
     * what getFileUrl builds on.
     */
    public static String InfocampApiUrl = "https://api.portal.example/api";
    public static String InfocampBaseApiUrl = "https://api.portal.example";
    /**
     * Default dashboard name; getFragmentByInfocampName maps this value to a SpringDashboard
     * fragment.
     */
    public static String InfocampDashboard = "SpringDashboardViewController";
    public static String InfocampAccountId = "115";
    public static String FirebaseStorageUrl = "gs://YOUR_FIREBASE_PROJECT.appspot.com";

    public static int REQUEST_LOGIN = 212;
    /**
     * Set and read elsewhere; this class only declares these three fields, and badgeCount starts
     * as the string "0", not a number.
     */
    public static BadgeDrawable badge;
    public static Menu menu;
    public static String badgeCount = "0";


    /**
     * Hashes the text with MD5 and returns it as 32 lowercase hex digits; a missing MD5 provider
     * is rethrown unchecked, so callers need no checked exception.
     */
    public static String getMD5(String text) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on that charset.
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger bigInt = new BigInteger(1, messageDigest);
            String hex = bigInt.toString(16);
            // toString(16) drops leading zeros; a digest whose first byte is 0x0f gives 31 digits,
            // and one "0" is prepended to reach 32.
            while (hex.length() < 32) {
                hex = "0" + hex;
            }
            return hex;

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a fresh User from the preference keys that saveLogin writes, so the result reflects
     * the last save or logout. After logoutUser the keys are gone and the defaults below apply:
     * account, session and uid become null, role becomes "user" and logged_in becomes false.
     */
    public static User getUser() {
        User user = new User("", "", "", true);
        user.account = App.userPreferences().getString("account", null);
        user.session = App.userPreferences().getString("session", null);
        user.uid = App.userPreferences().getString("userId", null);
        user.uname = App.userPreferences().getString("username", "");
        // The display name is stored per language, e.g. under "name_en" when English is active; if
        // that key is absent, the username is used.
        user.name = App.userPreferences().getString(getTitleKey("name"), user.uname);
        user.email = App.userPreferences().getString("email", "");
        user.role = App.userPreferences().getString("role", "user");
        user.logged_in = App.userPreferences().getBoolean("logged_in", false);
        // Reads back "" after saveLogin, but the default "0" after logoutUser or before any login.
        user.upass = App.userPreferences().getString("pass", "0");
        return user;
    }

    /**
     * Stores a login response. session, uid, account, uname and role must be present, since
     * toString() on a missing value throws a NullPointerException before anything is written.
     * name_ar, name_en and email may be missing and are then stored as "". Keys are renamed on the
     * way in: uid goes to userId and uname to username.
     */
    public static void saveLogin(Map<String, Object> result) {
        SharedPreferences.Editor editor = App.userPreferences().edit();
        editor.putString("session", result.get("session").toString());
        editor.putString("userId", result.get("uid").toString());
        editor.putString("account", result.get("account").toString());
        editor.putString("username", result.get("uname").toString());
        editor.putString("name_ar", result.get("name_ar") != null ? result.get("name_ar").toString() : "");
        editor.putString("name_en", result.get("name_en") != null ? result.get("name_en").toString() : "");
        editor.putString("email", result.get("email") != null ? result.get("email").toString() : "");
        editor.putString("role", result.get("role").toString());
        editor.putBoolean("logged_in", true);
        editor.putString("pass", "");
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getUser call right after sees the new values.
        editor.apply();
    }

    /**
     * Putting null for a key removes it, so getUser falls back to its defaults for every field
     * cleared here.
     */
    public static void logoutUser() {
        SharedPreferences.Editor editor = App.userPreferences().edit();
        editor.putString("session", null);
        editor.putString("userId", null);
        editor.putString("account", null);
        editor.putString("username", null);
        editor.putString("name_ar", null);
        editor.putString("name_en", null);
        editor.putString("email", null);
        editor.putString("role", null);
        editor.putBoolean("logged_in", false);
        editor.putString("pass", null);
        editor.apply();
    }

    /**
     * Saved values replace the defaults that getCountryPhoneCode and getCountryShortName return.
     */
    public static void saveCountry(String country_short, String phone_code) {
        SharedPreferences.Editor editor = App.userPreferences().edit();
        editor.putString("country_phone_code", phone_code);
        editor.putString("country_short_name", country_short);
        editor.apply();
    }

    public static String getLang() {
        return App.isEnglish() ? "en" : "ar";
    }

    /**
     * Appends the language suffix, e.g. "m_title" becomes "m_title_ar" in Arabic; getUser and
     * getFragment use it to pick the per-language copy of a value.
     */
    @NonNull
    public static String getTitleKey(String name) {
        return name + "_" + getLang();
    }

    public static String getString(int title, Context context) {
        return context.getResources().getString(title);
    }

    /**
     * "973" is returned until saveCountry has stored a code.
     */
    public static String getCountryPhoneCode() {
        return App.userPreferences().getString("country_phone_code", "973");
    }

    public static String getCountryShortName() {
        return App.userPreferences().getString("country_short_name", "BH");
    }

    /**
     * Expects at least two entries: index 0 holds the Arabic text and index 1 the English text.
     */
    public static String getTitle(String[] text) {
        return App.isEnglish() ? text[1] : text[0];
    }
    /**
     * Prefixes the number with "+" and the country code, with no separator. For example, code "44"
     * and number 1234 give "+441234". A null or empty code uses 973, and a null number gives "".
     */
    public static String beautifyMobile(Object cntCode, Object number) {
        Object phone = number;
        System.out.println("country: " + cntCode);
        if (cntCode == null || cntCode.equals(""))
            phone = number != null ? ("+973" + phone) : "";
        else phone = number != null ? ("+" + cntCode + phone) : "";

        return phone == null ? "" : phone.toString();
    }

    /**
     * Sends the request and discards both the result and any error, so a failed mark is never
     * reported to the caller.
     */
    public static void markAsSeen(String id) {
        String[] params = new String[]{"notifications", "markAsSeen", id};
        App.getAPI().reqURL(params, false, new ApiHandler() {
            @Override
            public void onFinish(Map<String, Object> result) {
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Each alert overload shows a dialog that back or an outside tap cannot dismiss; only the OK
     * button closes it, through cancel(). This one takes title and message as strings and shows
     * both in bold.
     */
    public static void alert(final String title, final String message, final Activity context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(App.getFontStringBold(title, context))
                .setMessage(App.getFontStringBold(message, context))
                .setCancelable(false)
                .setPositiveButton(App.getFontStringBold(R.string.ok, context),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Same dialog with a message resource and no title.
     */
    public static void alert(final int message, final Activity context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(App.getFontStringBold(message, context))
                .setCancelable(false)
                .setPositiveButton(App.getFontStringBold(R.string.ok, context),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only the title and the OK label pass through App.getFontStringBold; the message resource is
     * set directly and keeps the default font.
     */
    public static void alert(final int title, final int message, final Activity context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(App.getFontStringBold(title, context))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(App.getFontStringBold(R.string.ok, context),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns true as soon as Wi-Fi, then mobile, then the active network reports connected, and
     * false only when none does. Missing network types (null NetworkInfo) are skipped.
     */
    public static boolean hasConnection(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;

    }

    /**
     * Looks up this app's own package and returns its versionName.
     */
    public static String appVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pInfo.versionName;

    }

    /**
     * A labelRes of 0 means the manifest label was given as literal text; otherwise the label is
     * resolved as a string resource in the current locale.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Spaces become %20 so the model can be placed in a URL; for example "A B" becomes "A%20B".
     */
    public static String deviceModel() {

        String model;

        /** model **/
        model = android.os.Build.MODEL;
        return model.replace(" ", "%20");
    }

    /**
     * Returns the telephony device id unchanged, which can be null.
     */
    public static String deviceID(Context mContext) {

        String deviceId;

        /** device-id **/
        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telephonyManager.getDeviceId();
        return deviceId;
    }

    /**
     * Uses ANDROID_ID when the telephony id is null, then hashes the result with getMD5, so
     * callers get 32 hex digits instead of the raw id.
     */
    public static String deviceID2(Context mContext) {

        String deviceId;

        /** device-id **/
        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telephonyManager.getDeviceId();
        if (deviceId == null)
            deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        deviceId = getMD5(deviceId);

        return deviceId;
    }

    /**
     * Builds a 32-digit hex id from three device values. ANDROID_ID's hash becomes the high 64
     * bits, sign-extended from int.
     */
    public static String deviceUUID(Context context) {

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null value into the text "null", so hashCode() never meets
        // a null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The device id hash fills the top 32 bits of the low word and the SIM serial hash the
        // bottom 32, masked so that a negative hash does not sign-extend over the top bits.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        // Removing the four dashes from the 36-character UUID text leaves 32 hex digits.
        return deviceUuid.toString().replace("-", "");

    }

    public static String deviceVer() {

        String version;
        /** android version **/
        version = android.os.Build.VERSION.RELEASE;

        return version;
    }


    /**
     * Matches names case-insensitively and returns a new fragment on each call, or null for an
     * unknown name. Both "DashboardViewController" and "TripsCategoriesViewController" give
     * TripsCategories.
     */
    public static Fragment getFragmentByInfocampName(String name) {
        if (name.equalsIgnoreCase("DashboardViewController")) {
            return new TripsCategories();
        } else if (name.equalsIgnoreCase("TripsViewController")) {
            return new Trips();
        } else if (name.equalsIgnoreCase("TripsHomeViewController")) {
            return new TripsHome();
        } else if (name.equalsIgnoreCase("GuidesViewController")) {
            return new Guides();
        } else if (name.equalsIgnoreCase("TripRequestViewController")) {
            return new TripRequest();
        } else if (name.equalsIgnoreCase("VRequestViewController")) {
            return new VisaRequest();
        } else if (name.equalsIgnoreCase("userSettingsViewController")) {
            return new UserSettings();
        } else if (name.equalsIgnoreCase("TripsCategoriesViewController")) {
            return new TripsCategories();
        } else if (name.equalsIgnoreCase("SpringDashboardViewController")) {
            return new SpringDashboard();
        } else if (name.equalsIgnoreCase("requestsViewController")) {
            return new Requests();
        } else if (name.equalsIgnoreCase("RequestDetailsViewController")) {
            return new RequestsDetails();
        } else if (name.equalsIgnoreCase("ChatViewController")) {
            return new Chat();
        } else if (name.equalsIgnoreCase("FileViewerViewController")) {
            return new FileViewer();
        } else if (name.equalsIgnoreCase("TripsManageViewController")) {
            return new TripsManageTab();
        } else if (name.equalsIgnoreCase("MyTripsViewController")) {
            return new MyTripsTab();
        } else if (name.equalsIgnoreCase("MyTripEvaluationViewController")) {
            return new MyTripEvaluation();
        } else if (name.equalsIgnoreCase("MyTripGalleryViewController")) {
            return new MyTripGallery();
        } else if (name.equalsIgnoreCase("UserNotificationsViewController")) {
            return new UserNotifications();
        }

        return null;
    }

    /**
     * Appends the file endpoint to the base URL, e.g. id "12" and size "s" give
     * <base>/view-file.php?id=12&size=s; id and size are inserted as given.
     */
    public static String getFileUrl(String id, String size) {
        return Global.InfocampBaseApiUrl.concat("/")
                .concat("view-file.php?id=" + id + "&size=" + size);
    }

    /**
     * Turns a map like the one parseJsonData returns into a fragment for its m_viewController.
     * m_viewController, m_data and the current language's m_title key must be present, since each
     * is read with toString(). Only the title goes into the arguments Bundle; the parsed m_data
     * goes to FragmentBase.setData.
     */
    public static Fragment getFragment(Map<String, Object> data) {

        Fragment appFragment = Global.getFragmentByInfocampName(data.get("m_viewController").toString());

        Bundle args = new Bundle();
        args.putString("title", data.get(getTitleKey("m_title")).toString());

        Log.e("ggg", String.valueOf(data));
        // A null result from parseJson leaves m_data empty; otherwise every parsed entry is copied
        // in.
        Map<String, Object> itemInfo = (Map<String, Object>) App.getAPI().parseJson(data.get("m_data").toString());
        Map<String, Object> m_data = new HashMap<>();
        if (itemInfo != null)
            m_data.putAll(itemInfo);
        // parseJsonData never sets file_id, so this only applies to maps built by other callers;
        // it is passed on under the key "fileId".
        if (data.get("file_id") != null) {
            System.out.println("fileId: " + data.get("file_id"));
            m_data.put("fileId", data.get("file_id").toString());
        }
        // For an unknown controller the method returns here, after parsing but before
        // FragmentBase.setData is called.
        if (appFragment == null ) return null;
        FragmentBase.setData(m_data );

        appFragment.setArguments(args);

        return appFragment;
    }

    /**
     * Returns null when the JSON object is null, has no "data" key, or its "data" value is not an
     * object. Otherwise it returns the six fields below, each defaulting to "". m_viewController,
     * m_title_ar, m_title_en and m_data are the keys getFragment reads.
     */
    public static HashMap<String, Object> parseJsonData(JSONObject jsonObject) {

        JSONObject data;
        HashMap<String, Object> mData = null;

        if (jsonObject == null || !jsonObject.has("data")) return null;

        try {
            // If getJSONObject throws, mData is still null, so the caught exception leads to a
            // null return.
            data = jsonObject.getJSONObject("data");
            mData = new HashMap<>();

            mData.put("m_viewController", data.optString("m_viewController", ""));
            mData.put("m_title_ar", data.optString("m_title_ar", ""));
            mData.put("m_title_en", data.optString("m_title_en", ""));
            mData.put("m_data", data.optString("m_data", ""));
            mData.put("msg", data.optString("msg", ""));
            mData.put("id", data.optString("id", ""));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mData;
    }

    /**
     * Inflates R.layout.login without a parent, so the root's layout_ attributes are not applied
     * until it is added to a view. Both the message text and the button label are string resource
     * ids.
     */
    public static View getMessageView(int message, int button, Context context, View.OnClickListener action) {

        LinearLayout loginBox = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.login, null);
        ((TextView) loginBox.findViewById(R.id.textView)).setText(message);
        ((TextView) loginBox.findViewById(R.id.textView)).setTypeface(App.TypefaceBold(context));

        Button actionButton = (Button) loginBox.findViewById(R.id.actionButton);
        actionButton.setText(button);
        actionButton.setTypeface(App.TypefaceBold(context));
        actionButton.setOnClickListener(action);
        return loginBox;
    }

    /**
     * Parses with the app's language as locale, so month and day names must be in that language;
     * text that does not match the format gives null.
     */
    public static Date parseDate(String input, String format) {
        SimpleDateFormat originFormat = new SimpleDateFormat(format, new Locale(App.getLang()));
        try {
            return originFormat.parse(input);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Re-renders a date string from inputFormat to outputFormat through parseDate, using the app
     * language for both.
     */
    public static String formatDate(String inputDate, String inputFormat, String outputFormat) {
        Date parseDate = parseDate(inputDate, inputFormat);
        SimpleDateFormat targetFormat = new SimpleDateFormat(outputFormat, new Locale(App.getLang()));
        return targetFormat.format(parseDate);
    }

    public static String formatDate(Date parseDate, String outputFormat) {
        SimpleDateFormat targetFormat = new SimpleDateFormat(outputFormat, new Locale(App.getLang()));
        return targetFormat.format(parseDate);
    }
    /**
     * Formats with the given locale instead of the app language.
     */
    public static String formatDate(Date parseDate, String outputFormat, Locale locale) {
        SimpleDateFormat targetFormat = new SimpleDateFormat(outputFormat, locale);
        return targetFormat.format(parseDate);
    }
    public static String formatMoney(Float currency) {
        // "BHD " is literal text in the pattern, and "0.000" forces three decimals, so 12.5
        // becomes "BHD 12.500".
        return formatMoney(currency, "BHD 0.000");
    }
    /**
     * Locale.US fixes "." as the decimal separator whatever the device language; the cast gives
     * access to applyPattern.
     */
    public static String formatMoney(Float currency, String style) {
        DecimalFormat formatter
                = (DecimalFormat) NumberFormat
                .getNumberInstance(Locale.US);
        formatter.applyPattern(style);
        return formatter.format(currency);
    }

    /**
     * The string must hold a whole number of seconds, or parseLong throws NumberFormatException.
     * "90" becomes 90000 milliseconds after the epoch.
     */
    public static String getDateFromTimeStamp(String date) {
        long unix_seconds = Long.parseLong(date);
        //convert seconds to milliseconds
        long unix_millis = unix_seconds * 1000L;
        Date dateObj = new Date(unix_millis);

        // No locale is passed, so month names and the AM/PM marker follow the default locale,
        // which SMContextWrapper.wrap can change.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy, hh:mm a");
        // give a timezone reference for formatting
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        return sdf.format(dateObj);
    }

    /**
     * SimpleDateFormat only reads ASCII letters as pattern letters, so the non-Latin text in this
     * pattern is copied to the output as is. hh gives a 12-hour clock and a gives the AM/PM marker
     * in the app language.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date currentDate) {
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy/MM/ddم - الساعة hh:mma",
                        new Locale(App.getLang()));
        return simpleDateFormat.format(currentDate);
    }
}
