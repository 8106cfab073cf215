package com.david.sgula.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.TreeMap;

/**
 * Process-wide holder of one Context. The static accessors read sSharedInstance directly, so
 * initWithContext must run before any of them; otherwise they throw NullPointerException.
 */
public class SettingsManager {

    private final static String TAG = "SettingsManager";

    public static final String PREF_SENT_INVITATION_WITH_REPLY_REQUEST =
            "pref_sent_invitation_with_reply_request";

    public static final String REPLY_CHECKED = "reply_checked";
    public static final String FREE_TEXT = "free_text";
    public static final String EVENT_TITLE = "event_title";
    public static final String EVENT_LOCATION = "event_location";
    public static final String EVENT_TIME = "event_time";
    public static final String EVENT_DATE = "event_date";
    public static final String SENT_BY_CHECKED = "sent_by_checked";
    public static final String RESPONSE_METHOD = "response_method";
    static public final String PREF_APP_OPEN_COUNTER = "app_open count";

    public static final int MINUTE_IN_MILLISEC = 1000 * 60;
    private static SettingsManager sSharedInstance;
    private Context mContext;

    /**
     * Initializing the object with a contect. In order to prevent a memory
     * leak, it is recommended to use a context that is attached to the
     * application instead of using a context of a single activity.
     *
     * @param context the context to keep
     */
    public static synchronized void initWithContext(Context context) {
        // The first context passed wins. Later calls, even with a different context, are ignored.
        if (sSharedInstance == null) {
            sSharedInstance = new SettingsManager(context);
        }
    }

    /**
     * Returns null until initWithContext has run. Callers such as UpdateNotification use the
     * result without checking.
     */
    public static Context getApplicationContext() {
        SettingsManager sharedInstance = getSharedInstance();
        if (sharedInstance != null) {
            return sharedInstance.mContext;
        } else {
            return null;
        }
    }

    private SettingsManager(Context context) {
        this.mContext = context;
    }

    /**
     * Gets the shared instance.
     *
     * @return the shared instance
     */
    public synchronized static SettingsManager getSharedInstance() {
        return sSharedInstance;
    }

    /**
     * Gets the string with the specific resource ID.
     *
     * @param resourceID The ID of the string
     * @return the string with the specific resource ID.
     */
    public static String getConfString(int resourceID) {
        // Same precondition as the other static accessors: initWithContext must have been called.
        return sSharedInstance.mContext.getResources().getString(resourceID);
    }

    /**
     * Gets the market url for rating the application.
     *
     * @return the market url of the application.
     */
    public String getRateUrl() {
        // the rate short url
        return "market://details?id="
                + mContext.getPackageName();
    }

    /**
     * Gets the integer with the specific resource ID.
     *
     * @param resourceID The ID of the integer
     * @return The integer with the specific resource ID.
     */
    public static int getConfInt(int resourceID) {
        return sSharedInstance.mContext.getResources().getInteger(resourceID);
    }

    /**
     * Gets the boolean with the specific resource ID.
     *
     * @param resourceID The ID of the boolean
     * @return The boolean with the specific resource ID.
     */
    public static boolean getConfBoolean(int resourceID) {
        return sSharedInstance.mContext.getResources().getBoolean(resourceID);
    }

    /**
     * Sets the public parameter string.
     *
     * @param key   The key of the parameter
     * @param value The value of the parameter
     */
    public static void setPrefString(String key, String value) {
        setPrefString(key, value, true);
    }

    /**
     * Sets the public parameter string.
     *
     * @param key         The key of the parameter
     * @param value       The value of the parameter
     * @param stopIfEmpty true if nothing should be done if one of the
     *                    parameters (or both) are empty
     */
    public static void setPrefString(String key, String value, boolean stopIfEmpty) {
        // With stopIfEmpty, a null or empty key or value stores nothing. The two-argument overload
        // therefore cannot set a preference to "".
        if (stopIfEmpty && (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))) {
            return;
        }

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(sSharedInstance.mContext);
        // commit() writes synchronously, so the calling thread waits for the disk write.
        pref.edit().putString(key, value).commit();
    }

    /**
     * Gets the string with the provided key.
     *
     * @param key The key of the public parameter
     * @param def the default value
     * @return The string with the provided key. If no preference had been saved
     * yet, the default value will be returned.
     */
    public static String getPrefString(String key, String def) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(sSharedInstance.mContext);
        return pref.getString(key, def);
    }

    /**
     * Sets the public parameter integer.
     *
     * @param key   The key of the parameter
     * @param value The value of the parameter
     */
    public static void setPrefInt(String key, int value) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(sSharedInstance.mContext);
        pref.edit().putInt(key, value).commit();
    }

    /**
     * Gets the integer with the provided key.
     *
     * @param key   The key of the public parameter
     * @param value the default value
     * @return The integer with the provided key. If no preference had been
     * saved yet, the default value will be returned.
     */
    public static int getPrefInt(String key, int value) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(sSharedInstance.mContext);
        return pref.getInt(key, value);
    }

    /**
     * Sets the public parameter boolean.
     *
     * @param key   The key of the parameter
     * @param value The value of the parameter
     */
    public static void setPrefBoolean(String key, boolean value) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(sSharedInstance.mContext);
        pref.edit().putBoolean(key, value).commit();
    }

    /**
     * Gets the boolean with the provided key.
     *
     * @param key   The key of the public parameter
     * @param value the default value
     * @return The boolean with the provided key. If no preference had been
     * saved yet, the default value will be returned.
     */
    public static boolean getPrefBoolean(String key, boolean value) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(sSharedInstance.mContext);
        return pref.getBoolean(key, value);
    }

    /**
     * Sets the public parameter long.
     *
     * @param key   The key of the parameter
     * @param value The value of the parameter
     */
    public static void setPrefLong(String key, long value) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(sSharedInstance.mContext);
        pref.edit().putLong(key, value).commit();
    }

    /**
     * Gets the long with the provided key.
     *
     * @param key   The key of the public parameter
     * @param value the default value
     * @return The long with the provided key. If no preference had been
     * saved yet, the default value will be returned.
     */
    public static long getPrefLong(String key, long value) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(sSharedInstance.mContext);
        return pref.getLong(key, value);
    }

    /**
     * Gets the version name of the application.
     *
     * @return the version name of the application.
     */
    public String getVersionName() {
        try {
            return mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to "" here and to 0 in getVersionCode when the package lookup fails.
            return "";
        }
    }

    /**
     * Gets the version code of the application.
     *
     * @return the version code of the application.
     */
    public int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Gets the assets.
     *
     * @return the assets
     */
    public static AssetManager getAssets() {
        return sSharedInstance.mContext.getAssets();
    }

    /**
     * The reported count is the value read before this open, so the very first open reports 0.
     */
    public static void reportApplicationOpen() {
        int openCounter = SettingsManager.getPrefInt(
                SettingsManager.PREF_APP_OPEN_COUNTER, 0);
        TreeMap<String, String> startEvantParams = new TreeMap<>();
        startEvantParams.put(MyFlurryAgent.Events.PARAM_APP_OPENED_COUNT,
                Integer.toString(openCounter));
        startEvantParams.put(
                MyFlurryAgent.Events.PARAM_APP_OPENED_DAYS_IN_SERVICE,
                Long.toString(MyFlurryAgent.getNumOfDaysInService()));
        MyFlurryAgent.logBackgroundEvent(MyFlurryAgent.Events.APP_OPENED,
                startEvantParams);
        // From here on, openCounter counts opens including the current one; the modulo check below
        // depends on that. Opens 10, 40, 70 and so on match.
        openCounter++;
        SettingsManager.setPrefInt(
                SettingsManager.PREF_APP_OPEN_COUNTER, openCounter);

        // show the more-apps notification on the 10th open and every 30 opens after it
        if (openCounter % 30 == 10) {
            UpdateNotification.downloadMoreAppsNotification();
        }
    }

    public String getPublisherAppsUrl() {
        // Same market query as the more-apps notification in UpdateNotification; keep the two in
        // step.
        return "market://search?q=pub:Example Apps";
    }

}
