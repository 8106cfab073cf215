/*
 * Builds and posts two kinds of notification on the Reminders channel: a reminder that opens
 * MainActivity and another that opens a store search. Both read their texts from string resources
 * through SettingsManager and use its application context, so SettingsManager must be initialized
 * first. Each kind has its own fixed notification id, so posting again replaces the previous one
 * of that kind, and cancelReminderNotification removes only the reminder. The reminder honors
 * three preferences, each treated as true when unset: whether to show it, sound and vibration.
 */
package com.david.sgula.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.david.sgula.MainActivity;
import com.david.sgula.R;

/**
 * Creates the reminder notification and the more-apps notification.
 */
public class UpdateNotification {

    /**
     * Serves as both the channel id and its user-visible name.
     */
    public static final String CHANNEL_ID = "Reminders";
    /**
     * Distinct ids keep the reminder and the more-apps notification from replacing each other.
     */
    private static final int NOTIFICATION_ID_REMINDER = 1;
    private static final int NOTIFICATION_ID_GET_MORE_APPS = 2;

    /**
     * Called before each post; on API 26 and later a notification on an unregistered channel is
     * not shown, and registering the same id again keeps the existing channel.
     */
    private static void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = CHANNEL_ID;
            String description = "Reminder for reading";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Overrides the IMPORTANCE_DEFAULT given to the constructor, so the channel is
            // registered with high importance.
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager =
                    SettingsManager.getApplicationContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * create customized notification in the notification bar.
     */

    public static void createNotification() {

        // A missing preference counts as enabled.
        boolean isNotificationOn = SettingsManager.getPrefBoolean(
                "pref_notification_on", true);

        // Check if the user want to get notification
        if (!isNotificationOn) {
            return;
        }

        // The channel must exist before the notification is posted to it.
        createNotificationChannel();

        // Prepare intent which is triggered if the
        // notification is selected
        Context applicationContext = SettingsManager.getApplicationContext();

        // get notification manager instance
        NotificationManager notificationManager = (NotificationManager) applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping opens MainActivity; createOpenAppPendingIntent sets how an existing instance is
        // reused.
        PendingIntent pIntent = createOpenAppPendingIntent(applicationContext);

        // build notification...
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                        .setContentTitle(
                                SettingsManager
                                        .getConfString(R.string.notification_title))
                        .setContentText(
                                SettingsManager.getConfString(R.string.notification_text))
                        .setSmallIcon(R.drawable.ic_stat)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(applicationContext.getResources(),
                                        R.mipmap.ic_launcher))
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setTicker(
                                SettingsManager.getConfString(R.string.notification_ticker))
                        .setContentIntent(pIntent);

        Notification notification = builder.build();

        // Auto-cancel removes the notification when tapped; show-lights turns on the LED values
        // set next.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = 0xFF00FFF5;
        // The LED blinks 1500 ms on and 900 ms off.
        notification.ledOnMS = 1500;
        notification.ledOffMS = 900;
        boolean isSoundNotification = SettingsManager.getPrefBoolean(
                "pref_notification_sound", true);

        boolean isVibrationNotification = SettingsManager.getPrefBoolean(
                "pref_notification_vibration", true);

        if (isVibrationNotification) {
            // Added with |= so defaults already set on the notification are kept.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (isSoundNotification) {
            notification.sound = Uri.parse("android.resource://"
                    + SettingsManager.getApplicationContext().getApplicationInfo().packageName
                    + "/" +
                    R.raw.faded);
        }

        // Fire the notification
        notificationManager.notify(NOTIFICATION_ID_REMINDER, notification);


    }

    public static PendingIntent createOpenAppPendingIntent(Context context) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, finishing activities
        // above it and delivering the intent to it instead of creating a new instance.
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and no flags; the two PendingIntents in this class stay distinct because
        // their intents differ in target, action and data.
        return PendingIntent.getActivity(context, 0, launchIntent, 0);
    }

    public static void cancelReminderNotification() {
        Context applicationContext = SettingsManager.getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Only the reminder id is cancelled; a posted more-apps notification stays.
        mNotificationManager.cancel(NOTIFICATION_ID_REMINDER);
    }

    /**
     * user notification tray to show invitation to download more apps from our publisher.
     */
    public static void downloadMoreAppsNotification() {

        // Posted on the reminder channel, which must exist first on API 26 and later.
        createNotificationChannel();
        Context applicationContext = SettingsManager.getApplicationContext();

        // get notification manager instance
        NotificationManager notificationManager = (NotificationManager) applicationContext.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The same store search URI that SettingsManager.getPublisherAppsUrl returns.
        Intent launchInvationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "market://search?q=pub:Example Apps"));
        launchInvationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(applicationContext, 0, launchInvationIntent, 0);
        // build notification...
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                        .setContentTitle(SettingsManager.getConfString(
                                R.string.get_more_apps_notification_title))
                        .setContentText(SettingsManager.getConfString(
                                R.string.get_more_apps_notification_text))
                        .setSmallIcon(R.drawable.ic_stat)
                        .setLargeIcon(BitmapFactory.decodeResource(applicationContext
                                .getResources(), R.mipmap.ic_launcher))
                        .setContentIntent(pIntent);
        Notification notification = builder.build();

        // Set on the built notification instead of through the builder; the reminder uses
        // setTicker for the same field.
        notification.tickerText = SettingsManager.getConfString(
                R.string.get_more_apps_notification_ticker);

        // Fire the notification
        notificationManager.notify(NOTIFICATION_ID_GET_MORE_APPS, notification);
    }
}
