package com.david.sgula;

import com.david.sgula.utils.MyFlurryAgent;
import com.david.sgula.utils.SettingsManager;

import org.junit.After;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new MyAPP for every test, but the app's static singletons outlive it: they
 * are cleared after each test so that the next MyAPP.onCreate starts from a fresh state.
 */
public abstract class AppTestBase {
    @After
    public void resetStatics() throws Exception {
        clear(SettingsManager.class, "sSharedInstance");
        clear(MyAPP.class, "sPendingIntent");
        clear(MyFlurryAgent.class, "sUserID");
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** @return the first log message that contains all these parts, or null. */
    protected static String logLine(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return item.msg;
            }
        }
        return null;
    }
}
