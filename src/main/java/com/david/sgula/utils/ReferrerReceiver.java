/*
 * Broadcast receiver that reduces the intent's referrer extra to a short label and logs it as a
 * background referrer event, reporting any exception through MyFlurryAgent.onError.
 */
package com.david.sgula.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.TreeMap;

public class ReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = ReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogTag.i(TAG, "ReferrerReceiver onReceive:", intent == null ? "" : intent
                        .getAction());
        try {
            // A null intent throws here and ends in the catch below.
            String referrer = intent.getStringExtra("referrer");
            TreeMap<String, String> referrerData = new TreeMap<>();

            if (TextUtils.isEmpty(referrer)) {
                referrerData.put("referrer", "empty parameter");
            } else if (referrer.startsWith("utm_source=google")) {
                referrerData.put("referrer", "google");
            } else if (referrer.startsWith("utm_source=apps.facebook.com")) {
                referrerData.put("referrer", "facebook");
            } else {
                referrerData.put("referrer", referrer);

            }

            MyFlurryAgent.logBackgroundEvent(MyFlurryAgent.Events.REFERRER,
                    referrerData);
        } catch (Exception e) {
            e.printStackTrace();
            MyFlurryAgent.onError(MyFlurryAgent.Events.REFERRER, "referrer caused error", e);
        }

    }
}
