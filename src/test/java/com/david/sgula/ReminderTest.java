/*
 * Checks the daily reminder. The alarm the application arms sends a broadcast that posts
 * notification id 1 on UpdateNotification's channel, and that notification opens MainActivity. The
 * sound and vibration preferences shape it, and with notifications turned off neither a broadcast
 * nor scheduleNotification produces anything. scheduleNotification must arm one alarm, today if
 * the chosen time is still ahead and tomorrow if it has passed. The last test sends
 * install-referrer broadcasts and checks the source logged for each.
 */
package com.david.sgula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.david.sgula.utils.ReferrerReceiver;
import com.david.sgula.utils.SettingsManager;
import com.david.sgula.utils.UpdateNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private ShadowNotificationManager notifications() {
        return shadowOf(manager);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmPostsReminderThatOpensMainScreen() throws Exception {
        // The alarm armed during the application's onCreate is fired by sending its PendingIntent;
        // idling the main looper delivers the broadcast.
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification reminder = notifications().getNotification(1);
        assertEquals(UpdateNotification.CHANNEL_ID, reminder.getChannelId());
        assertNotNull(manager.getNotificationChannel(UpdateNotification.CHANNEL_ID));
        assertEquals(context.getString(R.string.notification_title), shadowOf(reminder).getContentTitle().toString());
        assertEquals(context.getString(R.string.notification_text), shadowOf(reminder).getContentText().toString());
        assertEquals(context.getString(R.string.notification_ticker), reminder.tickerText.toString());
        // The sound is the raw faded resource, addressed by an android.resource URI built from the
        // package name and the resource id.
        assertEquals(Uri.parse("android.resource://com.david.sgula/" + R.raw.faded), reminder.sound);
        // Masking with DEFAULT_VIBRATE checks only the vibration bit, whatever other defaults are
        // set.
        assertEquals(Notification.DEFAULT_VIBRATE, reminder.defaults & Notification.DEFAULT_VIBRATE);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void reminderFollowsTheToggles() {
        SettingsManager.setPrefBoolean(SettingsActivity.PREF_SOUND, false);
        SettingsManager.setPrefBoolean(SettingsActivity.PREF_VIBRATION, false);
        UpdateNotification.createNotification();
        Notification quiet = notifications().getNotification(1);
        assertNull(quiet.sound);
        assertEquals(0, quiet.defaults & Notification.DEFAULT_VIBRATE);

        // Clearing everything first means a count of zero afterwards shows that the broadcast
        // posted nothing.
        manager.cancelAll();
        SettingsManager.setPrefBoolean(SettingsActivity.PREF_NOTIFICATION_ON, false);
        // An explicit intent carrying the receiver's action reaches the receiver the same way the
        // alarm does.
        context.sendBroadcast(new Intent(context, com.david.sgula.utils.MyBroadcastReceiver.class)
                .setAction(com.david.sgula.utils.MyBroadcastReceiver.ACTION_SHOW_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void alarmIsArmedTodayOrTomorrow() {
        long now = System.currentTimeMillis();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 1);
        assertTrue(armAt(later) - now <= 60 * 60 * 1000);

        // An hour ago has already passed today, so the alarm rolls to tomorrow, about 23 hours
        // ahead; the check asks for at least 22 to leave slack.
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.HOUR_OF_DAY, -1);
        assertTrue(armAt(earlier) - now >= 22 * 60 * 60 * 1000);

        // With notifications off, scheduling right after a cancel must leave no alarm at all.
        SettingsManager.setPrefBoolean(SettingsActivity.PREF_NOTIFICATION_ON, false);
        MyAPP.cancelNotificationScheduling(context);
        MyAPP.scheduleNotification(context);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    private long armAt(Calendar time) {
        SettingsManager.setPrefInt(SettingsActivity.PREF_NOTIFICATION_HOUR, time.get(Calendar.HOUR_OF_DAY));
        SettingsManager.setPrefInt(SettingsActivity.PREF_NOTIFICATION_MINUTE, time.get(Calendar.MINUTE));
        MyAPP.scheduleNotification(context);
        // Each call must leave exactly one alarm, so scheduling again replaces the earlier alarm
        // instead of adding another.
        assertEquals(1, alarms().getScheduledAlarms().size());
        return alarms().peekNextScheduledAlarm().getTriggerAtMs();
    }

    @Test
    public void referrerIsLoggedBySource() {
        // Each pair is a referrer extra and the source expected in the log: known sources are
        // reduced to a short name, an unknown one is logged as given, and an empty extra as "empty
        // parameter".
        String[][] cases = {{"utm_source=google&utm_medium=cpc", "google"},
                {"utm_source=apps.facebook.com&x=1", "facebook"}, {"utm_source=friend", "utm_source=friend"},
                {"", "empty parameter"}};
        for (String[] referrer : cases) {
            context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .setPackage(context.getPackageName()).putExtra("referrer", referrer[0]));
            shadowOf(Looper.getMainLooper()).idle();
            // The trailing comma in the match stops a shorter source from matching inside a longer
            // one.
            assertNotNull(referrer[1], logLine("referrer install", "referrer=" + referrer[1] + ","));
        }

        // A null intent must be caught and logged as an error instead of thrown.
        new ReferrerReceiver().onReceive(context, null);
        assertNotNull(logLine("onError", "referrer install", "referrer caused error"));
    }
}
