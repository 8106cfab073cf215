package com.david.sgula.utils;

import android.content.Context;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    /**
     * @return the id of the app's drawable with this name, or 0 when there is none.
     */
    public static int getDrawableResourceId(String name) {
        Context context = SettingsManager.getApplicationContext();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
