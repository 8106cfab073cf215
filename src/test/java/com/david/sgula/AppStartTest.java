/*
 * Checks what the application does when Robolectric starts it. On an empty preference store it
 * records an install time, the running version and the reminder defaults, and arms an alarm for
 * 8:30. A later onCreate under a higher versionCode counts exactly one upgrade, and the memory
 * tracker writes usage lines to the log. Each test reads the same default SharedPreferences and
 * shadowed AlarmManager that MyAPP uses. AppTestBase clears the static singletons after each test,
 * so the next application starts again as a first run.
 */
package com.david.sgula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.david.sgula.utils.LogTag;
import com.david.sgula.utils.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {
    /**
     * Robolectric has already built this application and run its onCreate before the fields are
     * read, so the first-run state is in place when a test begins.
     */
    private final MyAPP app = (MyAPP) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstRunStoresDefaultsAndArmsReminderAt830() {
        assertTrue(prefs.getLong(MyAPP.PREF_INSTALLATION_TIME, 0) > 0);
        assertEquals(1, prefs.getLong(MyAPP.PREF_RUNNING_CODE_VERSION, 0));
        assertTrue(prefs.getBoolean(SettingsActivity.PREF_NOTIFICATION_ON, false));
        assertEquals(8, prefs.getInt(SettingsActivity.PREF_NOTIFICATION_HOUR, 0));
        assertEquals(30, prefs.getInt(SettingsActivity.PREF_NOTIFICATION_MINUTE, 0));
        assertNotNull(logLine("first install", "version=1"));

        // The trigger time is turned back into local clock fields, so the check holds on whichever
        // day the alarm falls.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void upgradeIsCountedOnceAndKeepsInstallationTime() {
        long installed = prefs.getLong(MyAPP.PREF_INSTALLATION_TIME, 0);
        // Raising the versionCode the package manager reports and then calling onCreate again
        // imitates a launch after an update; the second onCreate, with the code unchanged, must
        // leave the counter at 1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;

        app.onCreate();
        assertEquals(1, SettingsManager.getPrefInt(MyAPP.PREF_UPGRADES_COUNTER, 0));
        assertNotNull(logLine("upgrade", "from=1", "to=2", "upgrads number=1"));
        assertEquals(2, prefs.getLong(MyAPP.PREF_RUNNING_CODE_VERSION, 0));
        assertEquals(installed, prefs.getLong(MyAPP.PREF_INSTALLATION_TIME, 0));

        app.onCreate();
        assertEquals(1, SettingsManager.getPrefInt(MyAPP.PREF_UPGRADES_COUNTER, 0));
    }

    @Test
    public void memoryTrackerLogsMemoryOnItsTimer() throws Exception {
        LogTag.startMemoTracker();
        // Polls at most 50 times at 100 ms, about five seconds, because the tracker logs from its
        // own timer rather than at once.
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("MemoryTracker").isEmpty(); i++) {
            Thread.sleep(100);
        }
        String line = ShadowLog.getLogsForTag("MemoryTracker").get(0).msg;
        assertTrue(line, line.matches("Free:\\d+KB Total:\\d+KB \\d+%"));
    }
}
