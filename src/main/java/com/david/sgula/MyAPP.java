/*
 * Initializes ads, settings, analytics and logging on each process start, then compares the stored
 * version code with the installed one to detect a first install or an upgrade. It records the
 * install time and logs the event. It also registers a daily repeating alarm that broadcasts to
 * MyBroadcastReceiver at the hour and minute kept in preferences. A single cached PendingIntent is
 * used, so the same object can later cancel that alarm. Static helpers called from screens open a
 * share chooser, the store page or a publisher search, falling back from the market scheme to a
 * web address and then to a toast.
 */
package com.david.sgula;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.david.sgula.utils.LogTag;
import com.david.sgula.utils.MyBroadcastReceiver;
import com.david.sgula.utils.MyFlurryAgent;
import com.david.sgula.utils.SettingsManager;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.TreeMap;

public class MyAPP extends Application {
    public static final boolean IS_DEBUG = false;

    public static final String BUGSENSE_KEY = "YOUR_BUGSENSE_KEY";

    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Preference key holding the version code of the last run; only onCreate reads and writes it.
     */
    public static final String PREF_RUNNING_CODE_VERSION = "running_code_version";

    /**
     * Preference key for the first-run time in epoch milliseconds, written only while no positive
     * value is stored.
     */
    public static final String PREF_INSTALLATION_TIME = "installation_time";

    /**
     * Preference key counting upgrades after the first install; onUpgrade increments it on each
     * version increase.
     */
    public static final String PREF_UPGRADES_COUNTER = "upgrades_counter";

    /**
     * A non-0 value indicates that the app has run at least once.
     */
    protected static final long VERSION_CODE_FIRST_RUN = 0;

    /**
     * method is called when the app is started from scratch.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //init mobile ads
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");


        // Set up before onUpgrade and scheduleNotification run further down, since both read or
        // write preferences through SettingsManager.
        SettingsManager.initWithContext(this);

        //init the Flurry system
        MyFlurryAgent.init(this);


        // Read once here and reused for the log tag and for the upgrade check below.
        final long versionCode = getVersionCode();
        //init the LogTag.VERSION_STR
        LogTag.initLogTag(versionCode, 0);
        if (LogTag.RUN_MEMORY_TRACKER_THREAD) {
            LogTag.startMemoTracker();
        }

        //check and handle upgrades
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to 0 when no version was ever stored, which is how a first run is recognized.
        long previousVersion = pref.getLong(PREF_RUNNING_CODE_VERSION, VERSION_CODE_FIRST_RUN);
        // Entered on a first run or when the installed version is newer, e.g. stored 5 and
        // installed 6; the same version or a downgrade (stored 6, installed 5) skips the block.
        if (previousVersion < versionCode || previousVersion == VERSION_CODE_FIRST_RUN) {

            long installationTime = pref.getLong(PREF_INSTALLATION_TIME, 0/*default*/);
            // Only a missing or non-positive value is replaced, so the original install time
            // survives every later upgrade.
            if (installationTime <= 0) {
                //set installation time
                pref.edit().putLong(PREF_INSTALLATION_TIME, System.currentTimeMillis()).commit();
            }

            // set the new version right away, if something will fail we don't want to enter here again
            pref.edit().putLong(PREF_RUNNING_CODE_VERSION, versionCode).commit();
            // Handle upgrading
            onUpgrade(previousVersion, versionCode);
        }

        // Runs on every process start, so the daily alarm is registered again each time;
        // scheduleNotification returns early when notifications are switched off.
        scheduleNotification(this);
    }

    /**
     * Cached for the life of the process so that scheduling and cancelling hand AlarmManager the
     * same PendingIntent object.
     */
    private static PendingIntent sPendingIntent;

    /**
     * Builds the broadcast intent lazily on the first call and returns the cached one afterwards;
     * the ctx passed to later calls is not used.
     */
    public static PendingIntent getPendingIntent(Context ctx) {
        if (sPendingIntent != null)
            return sPendingIntent;

        Intent intent = new Intent(ctx.getApplicationContext(), MyBroadcastReceiver.class);
        intent.setAction(MyBroadcastReceiver.ACTION_SHOW_NOTIFICATION);
        sPendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        return sPendingIntent;
    }

    /**
     * Sets a daily RTC_WAKEUP alarm at the stored hour and minute (8:30 by default). It fires
     * today if that time is still ahead, otherwise tomorrow. Calling setRepeating with the same
     * PendingIntent replaces any alarm already set with it.
     */
    public static void scheduleNotification(final Context ctx) {
        // The default of true matches initSettings, so a missing preference counts as enabled.
        if (!SettingsManager.getPrefBoolean(SettingsActivity.PREF_NOTIFICATION_ON,
                true))
            return;

        AlarmManager am = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // Starts from the current date and time; only hour, minute and second are overwritten
        // below.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, SettingsManager.getPrefInt(
                SettingsActivity.PREF_NOTIFICATION_HOUR,
                SettingsActivity.PREF_NOTIFICATION_HOUR_DEFAILT));
        cal.set(Calendar.MINUTE, SettingsManager.getPrefInt(
                SettingsActivity.PREF_NOTIFICATION_MINUTE,
                SettingsActivity.PREF_NOTIFICATION_MINUTE_DEFAILT));
        cal.set(Calendar.SECOND, 0);
        // Example: at 09:00 with the default 8:30, today's 8:30 has already passed, so the first
        // trigger moves to 8:30 tomorrow; at 07:00 it fires today.
        if (now > cal.getTimeInMillis())
            // after notification time
            cal.add(Calendar.DATE, 1);
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, getPendingIntent(ctx));
    }

    /**
     * Cancels the alarm tied to the cached PendingIntent, building that intent first if this
     * process has not created it yet.
     */
    public static void cancelNotificationScheduling(Context ctx) {
        AlarmManager am = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingIntent(ctx));
    }

    /**
     * method invoked whenever the current version code is different than the lastest running version code.
     */
    private void onUpgrade(long oldVersion, long newVersion) {

        TreeMap<String, String> event = new TreeMap<String, String>();
        // A stored version of 0 means nothing was recorded before, so the notification defaults
        // are written instead of counting an upgrade.
        if (oldVersion == VERSION_CODE_FIRST_RUN) {
            // do whatever you want the first time
            initSettings();
            event.put("version", Long.toString(newVersion));
            MyFlurryAgent.logBackgroundEvent("first install", event);
        } else {
            // do whatever upgrading necessary
            //save an upgrades counter
            int upgs = SettingsManager.getPrefInt(PREF_UPGRADES_COUNTER, 0) + 1;
            // Example: a stored counter of 2 becomes 3 and is sent as the upgrade number in the
            // event.
            SettingsManager.setPrefInt(PREF_UPGRADES_COUNTER, upgs);

            event.put("from", Long.toString(oldVersion));
            event.put("to", Long.toString(newVersion));
            event.put("upgrads number", Integer.toString(upgs));
            MyFlurryAgent.logBackgroundEvent("upgrade", event);
        }
    }

    /**
     * init shared preferences settings
     */
    private void initSettings() {
        // Called only on a first install, so upgrades never reset choices the user made later on
        // the settings screen.
        SettingsManager.setPrefBoolean(SettingsActivity.PREF_NOTIFICATION_ON, true);
        //set notification time on start
        SettingsManager.setPrefInt(SettingsActivity.PREF_NOTIFICATION_HOUR, SettingsActivity.PREF_NOTIFICATION_HOUR_DEFAILT);
        SettingsManager.setPrefInt(SettingsActivity.PREF_NOTIFICATION_MINUTE, SettingsActivity.PREF_NOTIFICATION_MINUTE_DEFAILT);
    }

    /**
     * @return the current version code. <br>
     * detailed discription for {@link PackageInfo#versionCode}
     */
    protected final long getVersionCode() {
        final String packageName = getPackageName();
        final PackageManager pm = getPackageManager();
        final PackageInfo pinfo;
        try {
            // Looks up the app's own package; if NameNotFoundException is thrown, the method
            // returns 0.
            pinfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0L;
        }
        // The int versionCode is widened to long for the callers.
        return pinfo.versionCode;
    }

    //share this app
    public static void shareThisApp(Activity act) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The shared text is share_text, then a space, then website_link; the chooser lets the
        // user pick the target app.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, SettingsManager.getConfString(R.string.share_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                SettingsManager.getConfString(R.string.share_text) + " "
                        + SettingsManager.getConfString(R.string.website_link));
        shareIntent.setType("text/plain");
        act.startActivity(Intent.createChooser(shareIntent,
                SettingsManager.getConfString(R.string.share_chooser_title)));
    }

    public static void rateUs(Activity act) {
        // The package name comes from SettingsManager's application context rather than from act.
        String packageName = SettingsManager.getApplicationContext().getApplicationInfo().packageName;
        // The market scheme is tried first; if nothing handles it, the web page opens, and if that
        // also fails a long toast reports the error.
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                //if market doesn't exist open like normal website
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe2) {
                Toast.makeText(act, R.string.error_opening_play_store, Toast.LENGTH_LONG).show();
            }
        }

    }

    public static void getMorePublisherApps(Activity act) {
        // Uses the same fallback order as rateUs: market search, then web search, then a toast.
        String publisher_name = "Sample Studio";
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + publisher_name)));
        } catch (ActivityNotFoundException anfe) {
            try {
                //if market doesn't exist open like normal website
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + publisher_name)));
            } catch (ActivityNotFoundException anfe2) {
                Toast.makeText(act, R.string.error_opening_play_store, Toast.LENGTH_LONG).show();
            }
        }
    }
}
