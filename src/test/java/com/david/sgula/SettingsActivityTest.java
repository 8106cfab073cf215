/*
 * Drives SettingsActivity through Robolectric. Three toggle buttons show and write the
 * notification, sound and vibration preferences, and a 24-hour TimePicker holds the reminder time.
 * Pausing the activity stores that time and either arms a daily alarm or cancels the alarm and any
 * posted reminder. Other tests find buttons by their visible text and check the share, rate,
 * contact, more-apps and close actions, the strip of store links, and the error toast when the
 * store cannot open. Opening the screen also stores the flag that hides MainActivity's promo.
 */
package com.david.sgula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.david.sgula.utils.SettingsManager;
import com.david.sgula.utils.UpdateNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestBase {
    /**
     * MORE_APPS[i] is the package suffix that button MORE_APPS_BUTTONS[i] must open, so both
     * arrays must keep the same order and length.
     */
    private static final String[] MORE_APPS = {"honey", "invite", "modeani", "gallery", "ramban", "shma",
            "tehilim", "yo", "sgula", "spotit", "math"};
    private static final int[] MORE_APPS_BUTTONS = {R.id.more_apps_button_honey, R.id.more_apps_button_invite,
            R.id.more_apps_button_modeani, R.id.more_apps_button_picpicker, R.id.more_apps_button_ramban,
            R.id.more_apps_button_shma, R.id.more_apps_button_tehilim, R.id.more_apps_button_yo,
            R.id.more_apps_button_sgula, R.id.more_apps_button_spotit, R.id.more_apps_button_math};

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static Intent next(SettingsActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the button that shows this text, as a person would. */
    private static void click(SettingsActivity activity, int textId) {
        // Matching by visible text rather than by id checks the label a person sees, and the test
        // fails if no button shows it.
        assertTrue(click(activity.getWindow().getDecorView(), activity.getString(textId)));
    }

    /**
     * Searches the view tree depth first and clicks the first Button whose text equals the string;
     * it returns true only if performClick ran a listener.
     */
    private static boolean click(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void togglesShowAndStoreTheirPreferences() {
        // Sound is turned off before the screen is built, so its toggle must show the stored value
        // while the other two show their default, on.
        SettingsManager.setPrefBoolean(SettingsActivity.PREF_SOUND, false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ToggleButton on = activity.findViewById(R.id.notification_toggleButton);
        ToggleButton sound = activity.findViewById(R.id.notification_sound_toggleButton);
        ToggleButton vibration = activity.findViewById(R.id.notification_vibration_toggleButton);
        assertTrue(on.isChecked());
        assertFalse(sound.isChecked());
        assertTrue(vibration.isChecked());
        assertTrue(SettingsManager.getPrefBoolean(SettingsActivity.PREF_SETTINGS_SCREEN_OPENED, false));

        // One click on each toggle flips it and stores the new value.
        sound.performClick();
        vibration.performClick();
        assertTrue(SettingsManager.getPrefBoolean(SettingsActivity.PREF_SOUND, false));
        assertFalse(SettingsManager.getPrefBoolean(SettingsActivity.PREF_VIBRATION, true));

        // Turning notifications off disables the sound, vibration and time controls; turning them
        // back on enables all three again.
        on.performClick();
        assertFalse(SettingsManager.getPrefBoolean(SettingsActivity.PREF_NOTIFICATION_ON, true));
        assertFalse(sound.isEnabled());
        assertFalse(vibration.isEnabled());
        assertFalse(activity.findViewById(R.id.timePicker).isEnabled());
        on.performClick();
        assertTrue(sound.isEnabled() && vibration.isEnabled() && activity.findViewById(R.id.timePicker).isEnabled());
    }

    @Test
    public void leavingStoresTimeAndArmsDailyAlarm() {
        SettingsManager.setPrefInt(SettingsActivity.PREF_NOTIFICATION_HOUR, 21);
        SettingsManager.setPrefInt(SettingsActivity.PREF_NOTIFICATION_MINUTE, 15);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        TimePicker picker = controller.get().findViewById(R.id.timePicker);
        // The picker is in 24-hour mode and starts at the stored 21:15.
        assertTrue(picker.is24HourView());
        assertEquals(21, (int) picker.getCurrentHour());
        assertEquals(15, (int) picker.getCurrentMinute());

        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        // Pausing stores 07:05 and arms an RTC_WAKEUP alarm that repeats every day, first firing
        // within the next 24 hours.
        controller.pause();
        assertEquals(7, SettingsManager.getPrefInt(SettingsActivity.PREF_NOTIFICATION_HOUR, 0));
        assertEquals(5, SettingsManager.getPrefInt(SettingsActivity.PREF_NOTIFICATION_MINUTE, 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(controller.get()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void leavingWithNotificationsOffCancelsAlarmAndReminder() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Building the screen arms one alarm, since notifications are on by default.
        assertEquals(1, alarms(controller.get()).getScheduledAlarms().size());
        UpdateNotification.createNotification();
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // Switching notifications off and then pausing removes the alarm and cancels reminder id
        // 1.
        controller.get().findViewById(R.id.notification_toggleButton).performClick();
        controller.pause();
        assertTrue(alarms(controller.get()).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void buttonsShareRateContactMoreAppsAndClose() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, R.string.action_share);
        // Share opens a chooser whose wrapped intent is ACTION_SEND.
        Intent share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        click(activity, R.string.action_rate);
        assertEquals(Uri.parse("market://details?id=com.david.sgula"), next(activity).getData());

        click(activity, R.string.contact_us);
        // Contact opens a chooser around a SENDTO intent with a mailto address and the app name as
        // subject.
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(activity, R.string.more_applications);
        assertEquals("market://search?q=pub:Sample Studio", next(activity).getData().toString());
        // The more-applications button runs a pulse animation that repeats forever and reverses on
        // each cycle.
        Animation pulse = activity.findViewById(R.id.more_applications).getAnimation();
        assertEquals(Animation.INFINITE, pulse.getRepeatCount());
        assertEquals(Animation.REVERSE, pulse.getRepeatMode());

        // With activity checking on, nothing resolves the store link, so the button starts nothing
        // and shows the error toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.string.more_applications);
        assertNull(next(activity));
        assertEquals(activity.getString(R.string.error_opening_play_store), ShadowToast.getTextOfLatestToast());

        click(activity, R.string.close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsStripOpensEachStorePage() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each strip button opens the store details page of its app with the referrer set to
        // sgula.
        for (int i = 0; i < MORE_APPS_BUTTONS.length; i++) {
            activity.findViewById(MORE_APPS_BUTTONS[i]).performClick();
            Intent intent = next(activity);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("market://details?id=com.david." + MORE_APPS[i] + "&referrer=sgula", intent.getData().toString());
        }
        // Each press is also logged with its target link; only the last, math, is checked.
        assertNotNull(logLine("more apps pressed", "com.david.math&referrer=sgula"));

        // With activity checking on, a strip button starts nothing and shows the same error toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.more_apps_button_yo).performClick();
        assertNull(next(activity));
        assertEquals(activity.getString(R.string.error_opening_play_store), ShadowToast.getTextOfLatestToast());
    }
}
