// Stand-in for AdMob's MobileAds, which can't be had here: an ad service, not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
