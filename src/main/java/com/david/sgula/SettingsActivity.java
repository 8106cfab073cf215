/*
 * Settings screen that loads the notification switch, the sound and vibration switches and a
 * 24-hour time picker from SettingsManager preferences. Switch changes are written back
 * immediately through onCheckedChanged. The picked time is only saved in onPause, which then
 * either reschedules the daily alarm through MyAPP or cancels it, depending on the stored on/off
 * flag. Turning the main switch off disables the sound, vibration and time controls. Public
 * methods taking a View log an analytics event and then open share, rating, contact or more-apps
 * actions.
 */
package com.david.sgula;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.david.sgula.utils.MyFlurryAgent;
import com.david.sgula.utils.SettingsManager;
import com.david.sgula.utils.UpdateNotification;

public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private TimePicker mTimePicker;
    private ToggleButton mNotificationToggleButton;
    private ToggleButton mNotificationSoundToggleButton;
    private ToggleButton mNotificationVibrationToggleButton;

    /**
     * Set to true each time this screen is created; nothing in this class reads it.
     */
    public static final String PREF_SETTINGS_SCREEN_OPENED = "pref_settings_screen_opened";

    public static final String PREF_NOTIFICATION_HOUR = "pref_notification_hour";

    /**
     * The default hour 8 and minute 30 are shared with MyAPP.initSettings and
     * MyAPP.scheduleNotification, so all three agree when nothing is stored.
     */
    public static final int PREF_NOTIFICATION_HOUR_DEFAILT = 8;

    public static final String PREF_NOTIFICATION_MINUTE = "pref_notification_minute";

    public static final int PREF_NOTIFICATION_MINUTE_DEFAILT = 30;

    public static final String PREF_NOTIFICATION_ON = "pref_notification_on";

    public static final String PREF_SOUND = "pref_notification_sound";

    public static final String PREF_VIBRATION = "pref_notification_vibration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SettingsManager.setPrefBoolean(PREF_SETTINGS_SCREEN_OPENED, true);

        mNotificationToggleButton = findViewById(R.id.notification_toggleButton);
        //set state
        boolean checked = SettingsManager.getPrefBoolean(PREF_NOTIFICATION_ON, true);
        // State is applied before the listener is attached, so loading the stored value does not
        // fire onCheckedChanged or rewrite the preference.
        mNotificationToggleButton.setChecked(checked);
        //listening to state change
        mNotificationToggleButton.setOnCheckedChangeListener(this);

        mNotificationSoundToggleButton = findViewById(R.id.notification_sound_toggleButton);
        //set state
        mNotificationSoundToggleButton.setChecked(SettingsManager.getPrefBoolean(PREF_SOUND, true));
        //listening to state change
        mNotificationSoundToggleButton.setOnCheckedChangeListener(this);

        mNotificationVibrationToggleButton = findViewById(R.id.notification_vibration_toggleButton);
        //set state
        mNotificationVibrationToggleButton.setChecked(SettingsManager.getPrefBoolean(PREF_VIBRATION, true));
        //listening to state change
        mNotificationVibrationToggleButton.setOnCheckedChangeListener(this);

        mTimePicker = findViewById(R.id.timePicker);
        // The 24-hour view keeps the picked hour in 0–23, the range scheduleNotification passes to
        // Calendar.HOUR_OF_DAY.
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(SettingsManager.getPrefInt(PREF_NOTIFICATION_HOUR, PREF_NOTIFICATION_HOUR_DEFAILT));
        mTimePicker.setCurrentMinute(SettingsManager.getPrefInt(PREF_NOTIFICATION_MINUTE, PREF_NOTIFICATION_MINUTE_DEFAILT));

        //grow shrink animation
        Animation anim = new ScaleAnimation(0.95f, 1.02f, 0.95f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Scales the view between 95% and 102% around its centre, taking 500 ms each way and
        // reversing endlessly, so the more_applications view keeps pulsing.
        anim.setDuration(500);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.more_applications).startAnimation(anim);

        //enable/disable sub buttons
        onNotificationToggled(checked);
        //flurry tracking
        MyFlurryAgent.logTimedEvent("SettingsActivity onCreate");
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // One listener serves all three switches and dispatches by view id; any other id is
        // ignored.
        int id = button.getId();
        if (id == R.id.notification_toggleButton) {
            // Only the flag is saved here; the alarm itself is scheduled or cancelled later in
            // onPause.
            SettingsManager.setPrefBoolean(PREF_NOTIFICATION_ON, isChecked);
            onNotificationToggled(isChecked);
            MyFlurryAgent.logEvent("notification button toggled " + (isChecked ? "on" : "off"));
        } else if (id == R.id.notification_sound_toggleButton) {
            SettingsManager.setPrefBoolean(PREF_SOUND, isChecked);
        } else if (id == R.id.notification_vibration_toggleButton) {
            SettingsManager.setPrefBoolean(PREF_VIBRATION, isChecked);
        }
    }

    /**
     * enable/disable sub buttons
     */
    private void onNotificationToggled(boolean enabled) {
        // Called with the main switch state both from onCreate and on every toggle, so the
        // dependent controls always follow that switch.
        try {
            mNotificationSoundToggleButton.setEnabled(enabled);
            mNotificationVibrationToggleButton.setEnabled(enabled);
            mTimePicker.setEnabled(enabled);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        // The analytics session starts before super.onStart and is ended after super.onStop in
        // onStop.
        MyFlurryAgent.onStartSession(this, true);

        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The time is saved on pause rather than on each picker change, so the
        // scheduleNotification call below reads the values just chosen.
        SettingsManager.setPrefInt(PREF_NOTIFICATION_HOUR, mTimePicker.getCurrentHour());
        SettingsManager.setPrefInt(PREF_NOTIFICATION_MINUTE, mTimePicker.getCurrentMinute());

        // Reads the stored flag, which onCheckedChanged has already updated by the time the screen
        // pauses.
        if (SettingsManager.getPrefBoolean(PREF_NOTIFICATION_ON, true)) {
            MyAPP.scheduleNotification(this);
        } else {
            // Cancelling goes through the same cached PendingIntent that scheduleNotification
            // used, so the existing repeating alarm is matched.
            MyAPP.cancelNotificationScheduling(this);
            UpdateNotification.cancelReminderNotification();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyFlurryAgent.onEndSession(this);
    }

    public void shareThisApp(View view) {
        // Each button handler logs its analytics event before delegating to MyAPP or starting an
        // intent.
        MyFlurryAgent.logEvent("share this app pressed");
        MyAPP.shareThisApp(this);
    }

    public void rateUs(View view) {
        MyFlurryAgent.logEvent("rate us pressed");
        MyAPP.rateUs(this);
    }

    public void contactUs(View view) {
        MyFlurryAgent.logEvent("contact us pressed");
        // A mailto URI with ACTION_SENDTO, with the app name as subject; the chooser lists apps
        // that can handle it.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@app.example", null));
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        startActivity(Intent.createChooser(i, getString(
                R.string.feedback_title)));
    }

    public void close(View view) {
        // Finishing the screen runs onPause, which saves the picked time and updates the alarm.
        finish();
    }

    public void moreApplications(View view) {
        MyFlurryAgent.logEvent("moreApplications pressed");
        MyAPP.getMorePublisherApps(this);
    }
}
