package com.david.sgula.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily alarm that MyAPP.scheduleNotification arms and posts the reminder.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_SHOW_NOTIFICATION = "com.david.sgula.ACTION_SHOW_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
            UpdateNotification.createNotification();
        }
    }
}
