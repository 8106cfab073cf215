/*
 * Tests the logging, analytics and settings helpers under Robolectric by calling their static
 * methods and checking logged lines, captured console output and stored preferences. Each test
 * first sets the log level or preference values it relies on, so the tests do not depend on one
 * another's order.
 */
package com.david.sgula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.util.Log;

import com.david.sgula.utils.LogTag;
import com.david.sgula.utils.MyFlurryAgent;
import com.david.sgula.utils.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest extends AppTestBase {
    private static final long DAY = MyFlurryAgent.NUM_OF_MILLISECONDS_IN_DAY;

    @Test
    public void logTagFiltersByLevelAndFormats() {
        // A level of 0 lets every call through, and each line is expected to start with the ZLOG
        // prefix and the number 42.
        LogTag.initLogTag(42, 0);
        LogTag.i("T", "a", 5);
        assertNotNull(logLine("ZLOG:42 [a 5]"));
        LogTag.info("T", "%s and %s", new String[]{"x", "y"}, "z");
        // The expected text is split in two around a part that is not fixed.
        assertNotNull(logLine("ZLOG:42 [[", "] [x, y] and z]"));
        // A %d fed a string is expected to log a format error naming the pattern rather than
        // throw.
        LogTag.info("T", "%d", "not a number");
        assertNotNull(logLine("Format ERROR: %d"));
        LogTag.printDebugTime("begin");
        assertNotNull(logLine("[begin ,time:  "));

        // With WARN as the threshold, debug lines are dropped and warnings kept, and isLoggable
        // checks against the same threshold.
        LogTag.initLogTag(42, Log.WARN);
        LogTag.d("T", "hidden");
        LogTag.w("T", "shown");
        assertNull(logLine("hidden"));
        assertNotNull(logLine("shown"));
        assertTrue(LogTag.isLoggable(Log.ERROR));
        assertFalse(LogTag.isLoggable(Log.INFO));
    }

    @Test
    public void dumpCursorOnlyAtVerbose() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
        cursor.addRow(new Object[]{"row value"});
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // dumpCursor writes to System.out, so output is captured here; at DEBUG nothing is
        // expected, and only VERBOSE prints the rows.
        System.setOut(new PrintStream(printed));
        try {
            LogTag.initLogTag(1, Log.DEBUG);
            LogTag.dumpCursor(cursor);
            assertEquals("", printed.toString());
            LogTag.initLogTag(1, Log.VERBOSE);
            LogTag.dumpCursor(cursor);
        } finally {
            // Restoring in finally keeps later tests printing to the console even if an assertion
            // fails.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("row value"));
    }

    @Test
    public void flurryEventsCarryOpensWeeksAndOneUserId() {
        // Installed 15 days ago gives 15 / 7 = 2 whole weeks, hence weeks_in_service=2.
        SettingsManager.setPrefLong(MyAPP.PREF_INSTALLATION_TIME, System.currentTimeMillis() - 15 * DAY);
        SettingsManager.setPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 4);
        MyFlurryAgent.logEvent("tapped");
        assertNotNull(logLine("Flurry Event:", "tapped", "application opened count=4", "weeks_in_service=2"));

        String id = SettingsManager.getPrefString("user_id", null);
        assertFalse(id.isEmpty());
        // A second call is expected to return false and keep the stored id.
        assertFalse(MyFlurryAgent.setAndGenerateUserId());
        assertEquals(id, SettingsManager.getPrefString("user_id", null));
    }

    @Test
    public void daysInServiceResetWhenClockWentBack() {
        // 3.5 days ago counts as 3 whole days.
        SettingsManager.setPrefLong(MyAPP.PREF_INSTALLATION_TIME, System.currentTimeMillis() - 3 * DAY - DAY / 2);
        assertEquals(3, MyFlurryAgent.getNumOfDaysInService());

        long future = System.currentTimeMillis() + DAY;
        // An installation time in the future gives 0 days and is expected to be rewritten to an
        // earlier time.
        SettingsManager.setPrefLong(MyAPP.PREF_INSTALLATION_TIME, future);
        assertEquals(0, MyFlurryAgent.getNumOfDaysInService());
        assertTrue(SettingsManager.getPrefLong(MyAPP.PREF_INSTALLATION_TIME, 0) < future);
    }

    @Test
    public void settingsManagerStringsVersionAndUrls() {
        // An empty string is not stored by default, so the fallback comes back; passing false
        // stores it as given.
        SettingsManager.setPrefString("key", "");
        assertEquals("unset", SettingsManager.getPrefString("key", "unset"));
        SettingsManager.setPrefString("key", "", false);
        assertEquals("", SettingsManager.getPrefString("key", "unset"));
        SettingsManager.setPrefString("key", "value");
        assertEquals("value", SettingsManager.getPrefString("key", "unset"));

        SettingsManager settings = SettingsManager.getSharedInstance();
        assertEquals("1.0", settings.getVersionName());
        assertEquals(1, settings.getVersionCode());
        assertEquals("market://details?id=com.david.sgula", settings.getRateUrl());
    }
}
