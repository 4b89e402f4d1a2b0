// Stand-in for Google Mobile Ads' MobileAds (play-services-ads is not served here, and the ad
// service is not rebuilt). Own code: initialising only records the app id in the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "MobileAds initialized for " + applicationCode);
    }
}
